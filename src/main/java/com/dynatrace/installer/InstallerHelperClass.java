/*
 * Static helpers for the installer's console dialog and package detection. Manifest attributes
 * "bit", "osarch" and "installertype" are turned into a Package by substring checks, where the
 * first match in a fixed order wins. Prompts read from a shared BufferedReader, and a null line,
 * meaning input ran out, aborts with UnsupportedOperationException instead of looping. Existing
 * installations are recognised by probing marker files under a root directory. All fields are
 * constant tokens, so there is no state between calls.
 */
package com.dynatrace.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;

/**
 * Helper methods used by the installers, e.g. to determine the package,
 * platform and bit version to install.
 */
public class InstallerHelperClass {

    /**
     * Architecture tokens carry a leading hyphen, so they only match where they follow another
     * word, as in "linux-x86".
     */
    private static final String PPC = "-ppc";

    private static final String X64 = "-x64";

    private static final String SPARC = "-sparc";

    private static final String IA64 = "-ia64";

    private static final String PARISC = "-parisc";

    private static final String S390 = "-s390";

    private static final String X86 = "-x86";

    /**
     * OS tokens are matched anywhere in the string, case-sensitively, by the is* checks below.
     */
    private static final String DARWIN = "darwin";

    private static final String ZOS = "zos";

    private static final String HPUX = "hpux";

    private static final String AIX = "aix";

    private static final String SOLARIS = "solaris";

    private static final String ZLINUX = "zlinux";

    private static final String LINUX = "linux";

    private static final String WINDOWS = "windows";

    /**
     * Installer type tokens; "server" is also a substring of "analysisserver", which is why the
     * parser tests the longer token first.
     */
    private static final String AGENT = "agent";

    private static final String SERVER = "server";
    
    private static final String ANALYSISSERVER = "analysisserver";

    private static final String COLLECTOR = "collector";

    private static final String CLIENT = "client";

    private static final String UNIX = "unix";

    private static final String ADK = "adk";

    private static final String CROSS = "cross";

    private static final String VIEWER = "viewer";

    private static final String FULL = "full";

    private static final String EASYTRAVEL = "easytravel";

    /**
     * Builds the banner from the running JVM's os.name, os.version and os.arch properties, not
     * from the package being installed.
     */
    public static void printHeader(String productVersion, String vmVersion) {
        System.out.println("-----------------------------------------------------------------------------");
        System.out.println("dynaTrace " + productVersion + " Installer");
        System.out.println("-----------------------------------------------------------------------------");
        System.out.println("platform: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + ", "
                + System.getProperty("os.arch"));
        System.out.println("-----------------------------------------------------------------------------");
        System.out.println("Installer is running with JVM version " + vmVersion);
        System.out.println("-----------------------------------------------------------------------------");
    }

    /**
     * Asks until an accepted bit value is entered: on z/OS Bit32's value minus one (shown as "31")
     * or Bit64's value, elsewhere Bit32's or Bit64's value. For example, on z/OS entering Bit32's
     * own value keeps the loop going, because the first two clauses of the condition are both true
     * and it is not Bit64's value.
     */
    public static Bit getBitToInstall(OsArch localOsArch, BufferedReader br) throws UnsupportedOperationException,
            IOException {
        Bit bit = null;
        int readBit = -1;
        do {

            try {
                String str32Bit = "32";
                if (localOsArch == OsArch.ZOS) {
                    str32Bit = "31";
                }

                System.out.println("Would you like to install the " + str32Bit + " bit or the 64 bit version?");
                System.out.println("Enter " + str32Bit + " or 64:");
                String line = br.readLine();
                // End of input, for example a scripted stdin that is exhausted, would otherwise
                // repeat the prompt forever.
                if (line == null) {
                    throw new UnsupportedOperationException("Input was null. Are you using an invalid script to install?");
                }
                // Non-numeric input throws NumberFormatException, and surrounding spaces do too.
                // readBit then keeps its previous value (-1 at first), so the loop asks again.
                readBit = Integer.valueOf(line);
            } catch (NumberFormatException e) {
                System.out.println("No number was given!");
            }

        } while ((readBit != Bit.Bit32.getBit() || localOsArch == OsArch.ZOS)
                && (readBit != Bit.Bit32.getBit() - 1 || localOsArch != OsArch.ZOS) && readBit != Bit.Bit64.getBit());

        // readBit + 1 maps the z/OS reduced value back to Bit32, so both inputs yield the same
        // Bit.
        if (readBit == Bit.Bit32.getBit() || readBit + 1 == Bit.Bit32.getBit()) {
            bit = Bit.Bit32;
        } else if (readBit == Bit.Bit64.getBit()) {
            bit = Bit.Bit64;
        } else {
            throw new UnsupportedOperationException("Invalid bit given: " + readBit);
        }
        
        return bit;
    }

    /**
     * Applies the same acceptance rule as the prompt loop in getBitToInstall, for values that
     * arrive without a prompt.
     */
    public static boolean isBitValid(OsArch localOsArch, int bit) {
        if (localOsArch == OsArch.ZOS) {
            return bit == Bit.Bit32.getBit() - 1 || bit == Bit.Bit64.getBit();
        }
        return bit == Bit.Bit32.getBit() || bit == Bit.Bit64.getBit();
    }

    /**
     * Cross and unix packages let the user pick from their supported platforms. Any other package
     * simply uses its own OsArch. A null package, an empty platform list, or a unix/cross flag
     * without a list all leave the result null and raise the exception below.
     */
    public static OsArch determinePlatformToForce(Package currentPackage, BufferedReader br) throws Exception {
        OsArch osArchToForce = null;

        if (currentPackage != null) {
            OsArch[] supportedPlatfroms = getPossiblePlatformsToForce(currentPackage);

            if (supportedPlatfroms != null) {
                osArchToForce = selectPlatformToForce(supportedPlatfroms, br);
            } else {
                if (!currentPackage.isUnixInstaller() && !currentPackage.isCrossInstaller()) {
                    osArchToForce = currentPackage.getOsArch();
                }
            }
        }

        if (osArchToForce == null) {
            throw new UnsupportedOperationException("Was not able to determine platform to force from installer.");
        }

        return osArchToForce;
    }

    /**
     * Only packages whose OsArch is CROSS or UNIX get a list, taken from their installer type.
     * Every other package, and a null package, gets null, which callers read as "nothing to
     * choose".
     */
    public static OsArch[] getPossiblePlatformsToForce(Package currentPackage) {
        OsArch[] supportedPlatforms;

        supportedPlatforms = null;

        if (currentPackage != null) {
            if (currentPackage.getOsArch() == OsArch.CROSS || currentPackage.getOsArch() == OsArch.UNIX) {
                supportedPlatforms = OsArch.getAllSupportedPlatforms(currentPackage.getInstallerType());
            }
        }
        return supportedPlatforms;
    }

    /**
     * Platforms are listed from 1 and the number entered is shifted down by one. With three
     * platforms, entering 2 returns supportedPlatforms[1]. A single platform is returned without
     * asking, and an empty array returns null.
     */
    private static OsArch selectPlatformToForce(OsArch[] supportedPlatforms, BufferedReader br) throws IOException {
        OsArch localOsArch;
        localOsArch = null;
        if (supportedPlatforms.length > 1) {
            for (int i = 0; i < supportedPlatforms.length; i++) {
                System.out.println("[" + (i + 1) + "] " + supportedPlatforms[i].toString());
            }

            int nr = 0;
            do {
                System.out.println("Enter the number in front of the platform:");
                try {
                    String line = br.readLine();
                    if (line == null) {
                        throw new UnsupportedOperationException("Input was null. Are you using an invalid script to install?");
                    }
                    nr = Integer.valueOf(line);
                } catch (NumberFormatException e) {
                    System.out.println("Select a number according to the platform you would like to install!");
                }
            } while (nr < 1 || nr > supportedPlatforms.length);

            localOsArch = supportedPlatforms[nr - 1];

        } else if (supportedPlatforms.length == 1) {
            localOsArch = supportedPlatforms[0];
        }
        return localOsArch;
    }

    /**
     * "3264" has to be tested first because it also contains "32" and "64". "3264" gives BitCross,
     * "64bit" gives Bit64, and null, empty or unmatched text gives null.
     */
    private static Bit getBitVersionOfCurrentInstaller(String bitToParse) {
        Bit currenBit = null;

        if (bitToParse != null && !"".equals(bitToParse)) {
            if (bitToParse.indexOf("3264") > -1) {
                currenBit = Bit.BitCross;
            } else if (bitToParse.indexOf("32") > -1) {
                currenBit = Bit.Bit32;
            } else if (bitToParse.indexOf("64") > -1) {
                currenBit = Bit.Bit64;
            }
        }

        return currenBit;
    }

    /**
     * The first matching token wins, so "analysisserver" resolves to ANALYSISSERVER before the
     * shorter SERVER test can catch it. Null, empty or unknown text gives null.
     */
    private static InstallerType getInstallerTypeOfCurrentInstaller(String typeToParse) {
        InstallerType installerType = null;

        if (typeToParse != null && !"".equals(typeToParse)) {
            if (typeToParse.indexOf(ADK) > -1) {
                installerType = InstallerType.ADK;
            } else if (typeToParse.indexOf(AGENT) > -1) {
                installerType = InstallerType.AGENT;
            } else if (typeToParse.indexOf(CLIENT) > -1) {
                installerType = InstallerType.CLIENT;
            } else if (typeToParse.indexOf(COLLECTOR) > -1) {
                installerType = InstallerType.COLLECTOR;
            } else if (typeToParse.indexOf(FULL) > -1) {
                installerType = InstallerType.FULL;
            } else if (typeToParse.indexOf(ANALYSISSERVER) > -1) {
                installerType = InstallerType.ANALYSISSERVER;
            } else if (typeToParse.indexOf(SERVER) > -1) {
                installerType = InstallerType.SERVER;
            } else if (typeToParse.indexOf(VIEWER) > -1) {
                installerType = InstallerType.VIEWER;
            } else if (typeToParse.indexOf(EASYTRAVEL) > -1) {
                installerType = InstallerType.EASYTRAVEL;
            }
        }

        return installerType;
    }

    /**
     * Returns null unless all three attributes parse, so a manifest missing any one of them yields
     * no Package at all.
     */
    protected static Package getPackageFromInstallerAttributes(Attributes jarAttributes) {
        Package currentPackage = null;

        if (jarAttributes != null) {

            // some attributes for the installer
            Bit bit = getBitVersionOfCurrentInstaller(jarAttributes.getValue("bit"));
            OsArch osArch = getOsArchOfCurrentInstaller(jarAttributes.getValue("osarch"));
            InstallerType installerType = getInstallerTypeOfCurrentInstaller(jarAttributes.getValue("installertype"));

            if (bit != null && osArch != null && installerType != null) {
                currentPackage = new Package(installerType, bit, osArch);
            }
        }

        return currentPackage;
    }

    /**
     * Substring tests like this one take the raw attribute or installer name and are
     * case-sensitive. A null name throws NullPointerException here.
     */
    public static boolean isWindows(String installerName) {
        return (installerName.indexOf(WINDOWS) > -1);
    }

    /**
     * Either x86 or x64 counts as the same Linux platform.
     */
    public static boolean isLinux_x86(String installerName) {
        return (installerName.indexOf(LINUX) > -1) && (installerName.indexOf(X86) > -1 || installerName.indexOf(X64) > -1);
    }
    
    public static boolean isLinux_ppc(String installerName) {
        return (installerName.indexOf(LINUX) > -1) && installerName.indexOf(PPC) > -1;
    }

    /**
     * "zlinux" also contains "linux", but the Linux checks need -x86, -x64 or -ppc, so a
     * "zlinux-s390" name reaches this test.
     */
    public static boolean isZLinux(String installerName) {
        return (installerName.indexOf(ZLINUX) > -1) && installerName.indexOf(S390) > -1;
    }

    public static boolean isSolaris_x86(String installerName) {
        return (installerName.indexOf(SOLARIS) > -1) && (installerName.indexOf(X86) > -1 || installerName.indexOf(X64) > -1);
    }

    public static boolean isSolaris_sparc(String installerName) {
        return (installerName.indexOf(SOLARIS) > -1) && installerName.indexOf(SPARC) > -1;
    }

    public static boolean isAIX(String installerName) {
        return (installerName.indexOf(AIX) > -1);
    }

    public static boolean isHpux_IA64(String installerName) {
        return (installerName.indexOf(HPUX) > -1) && installerName.indexOf(IA64) > -1;
    }

    public static boolean isHpux_parisc(String installerName) {
        return (installerName.indexOf(HPUX) > -1) && installerName.indexOf(PARISC) > -1;
    }

    /**
     * z/OS is told apart from zLinux by its OS token, since both use the -s390 architecture token.
     */
    public static boolean isZos(String installerName) {
        return (installerName.indexOf(ZOS) > -1) && installerName.indexOf(S390) > -1;
    }

    /**
     * Only darwin combined with -x86 is recognised; darwin with any other architecture token
     * matches nothing here.
     */
    public static boolean isMac(String installerName) {
        return (installerName.indexOf(DARWIN) > -1) && installerName.indexOf(X86) > -1;
    }

    /**
     * Concrete platforms are tested before the generic "unix" and "cross" tokens, and the first
     * match wins. For example, "unix" returns UNIX only if no specific OS and architecture pair
     * matched earlier. Null, empty or unrecognised text returns null.
     */
    private static OsArch getOsArchOfCurrentInstaller(String osArchToParse) {
        if (osArchToParse != null && !"".equals(osArchToParse)) {
            if (isWindows(osArchToParse)) {
                return OsArch.WINDOWS;
            } else if (isLinux_x86(osArchToParse)) {
                return OsArch.LINUX;
            } else if (isLinux_ppc(osArchToParse)) {
                return OsArch.LINUX_PPC;
            } else if (isZLinux(osArchToParse)) {
                return OsArch.ZLINUX;
            } else if (isSolaris_x86(osArchToParse)) {
                return OsArch.SOLARIS_X86;
            } else if (isSolaris_sparc(osArchToParse)) {
                return OsArch.SOLARIS_SPARC;
            } else if (isAIX(osArchToParse)) {
                return OsArch.AIX;
            } else if (isHpux_IA64(osArchToParse)) {
                return OsArch.HPUX_IA64;
            } else if (isHpux_parisc(osArchToParse)) {
                return OsArch.HPUX_PARISC;
            } else if (isZos(osArchToParse)) {
                return OsArch.ZOS;
            } else if (isMac(osArchToParse)) {
                return OsArch.MAC;
            } else if (isUnix(osArchToParse)) {
                return OsArch.UNIX;
            } else if (isCross(osArchToParse)) {
                return OsArch.CROSS;
            }
        }

        return null;
    }

    private static boolean isCross(String installerName) {
        return (installerName.indexOf(CROSS) > -1);
    }

    private static boolean isUnix(String installerName) {
        return (installerName.indexOf(UNIX) > -1);
    }

    /**
     * Marker paths are probed in a fixed priority order. Only the first installation found is
     * reported, so a directory holding both a server and a client is reported as a server. Returns
     * false when no marker exists.
     */
    public static boolean isAlreadyDynaTraceInstallation(File rootDirectory) {
        boolean ret = false;

        if (new File(rootDirectory, "dtserver").exists()) {
            ret = printInstallationFound("dynaTrace Server", rootDirectory);
        } else if (new File(rootDirectory, "dtcollector").exists()) {
            ret = printInstallationFound("dynaTrace Collector", rootDirectory);
        } else if (new File(rootDirectory, "dtanalysisserver").exists()) {
            ret = printInstallationFound("dynaTrace Analysis Server", rootDirectory);
        } else if (doesADKExist(rootDirectory)) {
            ret = printInstallationFound("dynaTrace ADK", rootDirectory);
        } else if (doesAgentExist(rootDirectory)) {
            ret = printInstallationFound("dynaTrace Agent", rootDirectory);
        } else if (new File(rootDirectory, "runEasyTravel.sh").exists()) {
            ret = printInstallationFound("easyTravel", rootDirectory);
        } else if (new File(rootDirectory, "dtclient").exists()) {
            ret = printInstallationFound("dynaTrace Client", rootDirectory);
        } else if (new File(rootDirectory, "dtviewer").exists()) {
            ret = printInstallationFound("dynaTrace Viewer", rootDirectory);
        }

        return ret;
    }

    /**
     * Always returns true so each branch above can report and set the result in one assignment.
     */
    private static boolean printInstallationFound(String ofSoftware, File rootDirectory) {
        System.out.println("Installation of " + ofSoftware + " found in " + rootDirectory.getAbsolutePath());
        return true;
    }

    private static boolean doesADKExist(File rootDirectory) {
        return new File(rootDirectory, "adk/lib/com.dynatrace.adk.jar").exists();
    }

    /**
     * Counts as an agent if the agent library exists in lib or lib64 with any of the three
     * shared-library extensions.
     */
    private static boolean doesAgentExist(File rootDirectory) {
        return (new File(rootDirectory, "agent/lib/libdtagent.so").exists() || new File(rootDirectory, "agent/lib/libdtagent.sl").exists() || new File(rootDirectory, "agent/lib/libdtagent.dylib").exists())
                || (new File(rootDirectory, "agent/lib64/libdtagent.so").exists() || new File(rootDirectory, "agent/lib64/libdtagent.sl").exists() || new File(rootDirectory, "agent/lib64/libdtagent.dylib").exists());
    }

    /**
     * Any answer other than y or n, in any case, is read again without repeating the question. "n"
     * aborts with an UnsupportedOperationException carrying no message, and "y" just returns.
     */
    public static void yesNo(BufferedReader br) throws IOException {
        System.out.println("Do you want to continue (Y/N)?");
        String input;
        do {
            input = br.readLine();
            if (input == null) {
                throw new UnsupportedOperationException("Input was null. Are you using an invalid script to install?");
            }
        } while (!"n".equalsIgnoreCase(input) && !"y".equalsIgnoreCase(input));

        if ("n".equalsIgnoreCase(input)) {
            throw new UnsupportedOperationException();
        }
    }
}
