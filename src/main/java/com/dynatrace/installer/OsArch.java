/*
 * Models a target platform as a value identified by its folder name, and maps platforms to QB
 * prefix strings for each installer type. The static constants stand for the known platforms. The
 * static block fills four TreeMaps keyed by those constants: adkMap is the agent/collector entries
 * plus Windows, and allMap is adkMap plus the server entries. Because the maps are TreeMaps,
 * lookups and key order go through compareTo on the folder name. fromLocalOsPlatform picks the
 * constant for the running JVM from LocalOs tests and the os.arch property.
 */
package com.dynatrace.installer;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class OsArch implements Comparable {
	public static final OsArch CROSS = new OsArch("cross");
	public static final OsArch UNIX = new OsArch("unix");
	public static final OsArch AIX = new OsArch("aix");
	public static final OsArch LINUX = new OsArch("linux");
	public static final OsArch ZLINUX = new OsArch("linux.s390");
	public static final OsArch LINUX_PPC = new OsArch("linux.ppc");
	public static final OsArch ZOS = new OsArch("zos");
	public static final OsArch SOLARIS_X86 = new OsArch("sunos.x86");
	public static final OsArch SOLARIS_SPARC = new OsArch("sunos.sparc");
	public static final OsArch HPUX_IA64 = new OsArch("hp-ux.ia64");
	public static final OsArch HPUX_PARISC = new OsArch("hp-ux.pa_risc");
	public static final OsArch WINDOWS = new OsArch("windows");
	public static final OsArch MAC = new OsArch("darwin");

	private static final String ARCH_ITANIUM = "ia64";
	private static final String ARCH_PA_RISC = "pa_risc";
	private static final String ARCH_SPARC = "sparc";
	private static final String ARCH_INTEL = "x86";
	private static final String ARCH_INTEL_64 = "amd64";
	private static final String AIX_QB_PREFIX = "aix-ppc";
	private static final String HPUX_IA642_QB_PREFIX = "hpux-ia64";
	private static final String LINUX_PPC_QB_PREFIX = "linux-ppc";
	private static final String ZLINUX_QB_PREFIX = "linux-s390";
	private static final String LINUX_X86_QB_PREFIX = "linux-x86";
	private static final String SOLARIS_SPARC_QB_PREFIX = "solaris-sparc";
	private static final String SOLARIS_X86_QB_PREFIX = "solaris-x86";
	private static final String ZOS_QB_PREFIX = "zos-s390";
	private static final String WINDOWS_X86_QB_PREFIX = "windows-x86";
	private static final String MAC_X86_QB_PREFIX = "darwin-x86";

	/**
	 * Keys sort alphabetically by folder name, so this map's order is aix, hp-ux.ia64, linux,
	 * linux.ppc, linux.s390, sunos.sparc, sunos.x86, zos.
	 */
	private static Map agentAndCollectorMap = new TreeMap();
	private static Map serverMap = new TreeMap();
	private static Map adkMap = new TreeMap();
	private static Map allMap = new TreeMap();

	static {
		serverMap.put(MAC, MAC_X86_QB_PREFIX);
		serverMap.put(LINUX, LINUX_X86_QB_PREFIX);

		agentAndCollectorMap.put(LINUX, LINUX_X86_QB_PREFIX);
		agentAndCollectorMap.put(AIX, AIX_QB_PREFIX);
		agentAndCollectorMap.put(SOLARIS_SPARC, SOLARIS_SPARC_QB_PREFIX);
		agentAndCollectorMap.put(SOLARIS_X86, SOLARIS_X86_QB_PREFIX);
		agentAndCollectorMap.put(HPUX_IA64, HPUX_IA642_QB_PREFIX);
		agentAndCollectorMap.put(LINUX_PPC, LINUX_PPC_QB_PREFIX);
		agentAndCollectorMap.put(ZLINUX, ZLINUX_QB_PREFIX);
		agentAndCollectorMap.put(ZOS, ZOS_QB_PREFIX);
		// Order matters here: putAll copies only the entries present at that moment, so adkMap
		// must follow agentAndCollectorMap and allMap must follow both.
		adkMap.putAll(agentAndCollectorMap);
		adkMap.put(WINDOWS, WINDOWS_X86_QB_PREFIX);
		allMap.putAll(adkMap);
		// LINUX is in both source maps with the same prefix, so this changes nothing for it; MAC
		// enters allMap only here, and HPUX_PARISC, CROSS and UNIX are in no map.
		allMap.putAll(serverMap);
	}

	private final String folderName;

	/**
	 * Get the corresponding QB prefix
	 *
	 * @param osArch the platform to look up
	 * @return the prefix, or null if the platform is null or unknown
	 */
	public static String getQBPrefixFromOsArch(OsArch osArch) {
		if (osArch != null) {
			// The TreeMap matches keys by compareTo, so any OsArch with a mapped folder name
			// works, e.g. new OsArch("linux") gives "linux-x86"; HPUX_PARISC, CROSS and UNIX give
			// null.
			return (String) allMap.get(osArch);
		}
		return null;
	}


	/**
	 * @param installerType the type of the installer for filtering the supported platforms
	 * @return the arrays of supported platforms or null if the installer type has no matching platforms
	 */
	public static OsArch[] getAllSupportedPlatforms(InstallerType installerType) {
		Map supportedPlatforms;
		// SERVER and ANALYSISSERVER share serverMap; any other type, null included, ends with a
		// null result.
		if (installerType == InstallerType.AGENT || installerType == InstallerType.COLLECTOR) {
			supportedPlatforms = agentAndCollectorMap;
		} else if (installerType == InstallerType.SERVER || installerType == InstallerType.ANALYSISSERVER) {
			supportedPlatforms = serverMap;
		} else if (installerType == InstallerType.ADK) {
			supportedPlatforms = adkMap;
		} else {
			supportedPlatforms = null;
		}
		if (supportedPlatforms != null) {
			// Keys come out in TreeMap order, so SERVER yields {MAC, LINUX} because "darwin" sorts
			// before "linux"; a new array is built on each call.
			Object[] keys = supportedPlatforms.keySet().toArray();
			OsArch[] platforms = new OsArch[keys.length];
			for (int i = 0; i < keys.length; i++) {
				platforms[i] = (OsArch) keys[i];
			}
			return platforms;
		}
		return null;
	}


	public OsArch(String folderName) {
		this.folderName = folderName;
	}

	public static OsArch fromLocalOsPlatform() throws UnsupportedOperationException {

		OsArch localOs = null;

		// The first matching test wins, and ZLINUX and LINUX_PPC are tested before the generic
		// Linux test, so a host matching both gets the specific constant.
		if (LocalOs.isFamilyAix()) {
			localOs = AIX;
		} else if (LocalOs.isFamilySolaris()) {
			// os.arch is lower-cased with Locale.US and searched as a substring: "sparcv9" gives
			// SOLARIS_SPARC, "x86" or "amd64" gives SOLARIS_X86, anything else throws.
			if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf("sparc") > -1) { //$NON-NLS-1$ //$NON-NLS-2$
				localOs = SOLARIS_SPARC;
			} else if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_INTEL) > -1 ||  //$NON-NLS-1$
					System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_INTEL_64) > -1) {  //$NON-NLS-1$
				localOs = SOLARIS_X86;
			} else {
				throw new UnsupportedOperationException("Unsupported OS: " + LocalOs.describe()); //$NON-NLS-1$
			}

		} else if (LocalOs.isFamilyHpUx()) {
			// Same substring rule for HP-UX: "ia64" selects HPUX_IA64, "pa_risc" selects
			// HPUX_PARISC.
			if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_ITANIUM) > -1) { //$NON-NLS-1$
				localOs = HPUX_IA64;
			} else if (System.getProperty("os.arch").toLowerCase(Locale.US).indexOf(ARCH_PA_RISC) > -1) { //$NON-NLS-1$
				localOs = HPUX_PARISC;
			} else {
				throw new UnsupportedOperationException("Unsupported OS: " + LocalOs.describe()); //$NON-NLS-1$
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
			throw new UnsupportedOperationException("Unsupported OS: " + LocalOs.describe()); //$NON-NLS-1$
		}

		return localOs;

	}

	/**
	 * @return Whether this OsArch is used on an IBM mainframe (iSeries, pSeries, zSeries)
	 */
	public boolean isIBM() {
		// Compares by identity, so only the shared constants count; a separately built new
		// OsArch("aix") returns false.
		return this == AIX || this == ZLINUX || this == ZOS || this == LINUX_PPC;
	}

	public String toString() {
		return folderName;
	}

	/**
	 * Orders by folder name alone, which is what the TreeMaps rely on; a non-OsArch argument
	 * throws ClassCastException.
	 */
	public int compareTo(Object other) {
		return folderName.compareTo(((OsArch) other).folderName);
	}
}
