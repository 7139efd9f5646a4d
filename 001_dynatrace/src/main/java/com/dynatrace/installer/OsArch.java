package com.dynatrace.installer;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Platform key named by its folder name. compareTo orders by that name, so the TreeMaps below sort
 * and look up by folder name, not by object identity.
 */
public class OsArch implements Comparable {
	
	public static final OsArch CROSS = new OsArch("cross");
    public static final OsArch UNIX = new OsArch("unix");
    public static final OsArch AIX = new OsArch("aix");
    public static final OsArch LINUX = new OsArch("linux");
    /**
     * Each sub-platform uses a dotted "os.arch" folder name, which keeps it apart from its base OS
     * in the sorted maps.
     */
    public static final OsArch ZLINUX = new OsArch("linux.s390");
    public static final OsArch LINUX_PPC = new OsArch("linux.ppc");
    public static final OsArch ZOS = new OsArch("zos");
    public static final OsArch SOLARIS_X86 = new OsArch("sunos.x86");
    public static final OsArch SOLARIS_SPARC = new OsArch("sunos.sparc");
    public static final OsArch HPUX_IA64 = new OsArch("hp-ux.ia64");
    public static final OsArch HPUX_PARISC = new OsArch("hp-ux.pa_risc");
    public static final OsArch WINDOWS = new OsArch("windows");
    public static final OsArch MAC = new OsArch("darwin");
    
    private final static String ARCH_ITANIUM = "ia64";
    private final static String ARCH_PA_RISC = "pa_risc";
    private final static String ARCH_SPARC = "sparc";
    private final static String ARCH_INTEL = "x86";
    private final static String ARCH_INTEL_64 = "amd64";
    
    // QB package names
  	private final static String AIX_QB_PREFIX = "aix-ppc";
  	private final static String HPUX_IA642_QB_PREFIX = "hpux-ia64";
  	private final static String LINUX_PPC_QB_PREFIX = "linux-ppc";
  	private final static String ZLINUX_QB_PREFIX = "linux-s390";
  	private final static String LINUX_X86_QB_PREFIX = "linux-x86";
  	private final static String SOLARIS_SPARC_QB_PREFIX = "solaris-sparc";
  	private final static String SOLARIS_X86_QB_PREFIX = "solaris-x86";
  	private final static String ZOS_QB_PREFIX = "zos-s390";
  	private final static String WINDOWS_X86_QB_PREFIX = "windows-x86";
  	
  	/**
  	 * QB package names for all platforms for the {@link InstallerType#SERVER}
  	 * and {@link InstallerType#ANALYSISSERVER}. 
  	 */
  	private static Map serverMap = new TreeMap();
  	/**
  	 * QB package names for all platforms for the {@link InstallerType#AGENT}
  	 * and {@link InstallerType#COLLECTOR}. 
  	 */
  	private static Map agentAndCollectorMap = new TreeMap();
  	/**
  	 * QB package names for all platforms for {@link InstallerType#ADK}.
  	 * 
  	 * 1) Provide the QB prefix for package installers.
  	 * 2) Provide the OS.architecture == zip name prefix. 
  	 */
  	private static Map adkMap = new TreeMap();
    
  	/** 
  	 * fill all the non changing platform maps
  	 * once in the runtime of the class loader
  	 */
  	static {
  		// define SERVER QB packages
  	  	serverMap.put(AIX, AIX_QB_PREFIX);
  	  	serverMap.put(LINUX, LINUX_X86_QB_PREFIX);
  	  	serverMap.put(SOLARIS_SPARC, SOLARIS_SPARC_QB_PREFIX);
  	 	serverMap.put(SOLARIS_X86, SOLARIS_X86_QB_PREFIX);
  	  	
  	  	// define QB packages for AGENT and COLLECTOR
  	  	agentAndCollectorMap.putAll(serverMap);
  	  	// The putAll above copies serverMap as it stands at this point. A server entry added after
  	  	// it would not reach this map or adkMap.
  	  	agentAndCollectorMap.put(HPUX_IA64, HPUX_IA642_QB_PREFIX);
  	  	agentAndCollectorMap.put(LINUX_PPC, LINUX_PPC_QB_PREFIX);
  	  	agentAndCollectorMap.put(ZLINUX, ZLINUX_QB_PREFIX);  	
  	  	agentAndCollectorMap.put(ZOS, ZOS_QB_PREFIX);
  	  	
  	  	// define QB packages for ADK
  	  	adkMap.putAll(agentAndCollectorMap);
  	  	// adkMap is a superset of the other two maps, so it is the one used for prefix lookups.
  	  	adkMap.put(WINDOWS, WINDOWS_X86_QB_PREFIX);
  	  	
    }
  	
    /**
     * Returns null for null input and for platforms in no map, e.g. MAC, HPUX_PARISC, CROSS or
     * UNIX. Any OsArch with a matching folder name finds the entry, because TreeMap compares with
     * compareTo.
     */
    public static String getQBPrefixFromOsArch(OsArch osArch) {
    	// null checks
  	  	if (osArch == null || adkMap == null) return null;
  	  	
  	  	// return the value for the given key
  	  	return (String) adkMap.get(osArch);
    }
    
    /**
     * Returns all supported Platforms an installer should rely upon for this specific
     * InstallerType.
     * 
     * @param installerType
     * 			The desired installer type.
     * @return	An Array with all viable Platform (which could be installed on) for the given InstallerType.
     */
    public static OsArch[] getAllSupportedPlatforms(InstallerType installerType) {
    	// Stays null for an unlisted type and for a null installerType.
    	Map supportedPlatforms = null;
    	if (installerType == InstallerType.AGENT || installerType == InstallerType.COLLECTOR) {
    		// use the agent and collector map -> readonly
    		supportedPlatforms = agentAndCollectorMap;
    	} else if (installerType == InstallerType.SERVER || installerType == InstallerType.ANALYSISSERVER) {
    		// use the server map: SERVER and AnalysisServer has the same supported platforms -> readonly
    		supportedPlatforms = serverMap;
    	} else if (installerType == InstallerType.ADK) {
    		// use the adk map: ADK has more supported platforms than others (e.g. Windows) -> readonly
    		supportedPlatforms = adkMap;
    	}
    	
    	// not a supported installer type
    	if (supportedPlatforms == null) {
    		// Callers must expect null here, not an empty array.
    		return null;
    	}
    	
    	// get all platform keys and generate an OsArch[] Array out of them
    	Object[] keys = supportedPlatforms.keySet().toArray();
        // Keys come out in ascending folder-name order. For SERVER that is aix, linux,
        // sunos.sparc, sunos.x86.
        OsArch[] result = new OsArch[keys.length];
        for (int i = 0; i < keys.length; i++) {
        	result[i] = (OsArch) keys[i];
        }
        
        return result;
    }

    /**
     * Checks the local platform for known OS and architecture and
     * returns a constant describing it. Throws an UnsupportedOperationException
     * if the platform is unknown.
     * 
     * @return One of the OsArch constants on success
     */
    public static OsArch fromLocalOsPlatform() throws UnsupportedOperationException {
    	OsArch localOs = null;
        if (LocalOs.isFamilyAix()) {
            localOs = AIX;
        } else if (LocalOs.isFamilySolaris()) {
            // Locale.US keeps the lowercasing independent of the default locale. The substring
            // match accepts variants such as "sparcv9".
            if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_SPARC) > -1) {
                localOs = SOLARIS_SPARC;
            } else if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_INTEL) > -1 || System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_INTEL_64) > -1) {
                localOs = SOLARIS_X86;
            } else {
            	// An unknown architecture on a known family throws rather than returning null.
            	throw new UnsupportedOperationException("Unsupported OS: " + LocalOs.describe());
            }
        } else if (LocalOs.isFamilyHpUx()) {
            if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_ITANIUM) > -1) {
                localOs = HPUX_IA64;
            } else if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_PA_RISC) > -1) {
                localOs = HPUX_PARISC;
            } else {
            	throw new UnsupportedOperationException("Unsupported OS: " + LocalOs.describe());
            }
        } else if (LocalOs.isFamilyZLinux()) {
            localOs = ZLINUX;
        } else if (LocalOs.isFamilyLinuxPpc()) {
        	localOs = LINUX_PPC;
        } else if (LocalOs.isFamilyZOS()) {
        	localOs = ZOS;
        } else if (LocalOs.isFamilyLinux()) {
            localOs = LINUX;
        } else if (LocalOs.isFamilyWindows()) {
            localOs = WINDOWS;
        } else if (LocalOs.isFamilyMac()) {
            localOs = MAC;
        } else {
        	throw new UnsupportedOperationException("Unsupported OS: " + LocalOs.describe());
        }
        
        // Never null here. Every unmatched path throws.
        return localOs;
    }

    private final String folderName;

    /**
     * equals is not overridden, so a new instance is never == a constant, yet it still matches map
     * keys by folder name.
     */
    public OsArch(String folderName) {
        this.folderName = folderName;
    }
    
    /**
     * Identity comparison, so only the constants themselves count as IBM platforms.
     */
    public boolean isIBM() {
    	return this == AIX || this == ZLINUX || this == ZOS || this == LINUX_PPC;
    }

    public String toString() {
        return folderName;
    }

    /**
     * Throws ClassCastException for any argument that is not an OsArch.
     */
    public int compareTo(Object other) {
        return folderName.compareTo(((OsArch) other).folderName);
    }

}
