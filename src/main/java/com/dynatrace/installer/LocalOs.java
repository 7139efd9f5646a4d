/*
 * Reports the operating system family the JVM runs on by matching lowercase substrings of the
 * os.name system property, and of os.arch for the Linux variants. Each check reads the properties
 * again on every call, so changing them with System.setProperty affects the next answer.
 */
package com.dynatrace.installer;

import java.util.Locale;

/**
 * The family of the local operating system, read from the os.name and
 * os.arch system properties
 */
public final class LocalOs {

	private LocalOs() {
	}

	private static String osName() {
		// Lowercasing with Locale.US keeps the match independent of the default locale. For
		// example, a Turkish locale would otherwise turn the "I" in a name into a dotless i.
		return System.getProperty("os.name").toLowerCase(Locale.US);
	}

	private static String osArch() {
		return System.getProperty("os.arch").toLowerCase(Locale.US);
	}

	public static boolean isFamilyAix() {
		return osName().indexOf("aix") > -1;
	}

	public static boolean isFamilySolaris() {
		return osName().indexOf("sunos") > -1 || osName().indexOf("solaris") > -1;
	}

	public static boolean isFamilyHpUx() {
		return osName().indexOf("hp-ux") > -1;
	}

	public static boolean isFamilyZLinux() {
		// Both conditions must hold: "Linux" with "s390x" gives true, while "z/OS" with "s390x"
		// gives false because the name holds no "linux".
		return isFamilyLinux() && osArch().indexOf("s390") > -1;
	}

	public static boolean isFamilyLinuxPpc() {
		return isFamilyLinux() && osArch().indexOf("ppc") > -1;
	}

	public static boolean isFamilyZOS() {
		return osName().indexOf("z/os") > -1 || osName().indexOf("os/390") > -1;
	}

	public static boolean isFamilyLinux() {
		return osName().indexOf("linux") > -1;
	}

	public static boolean isFamilyWindows() {
		return osName().indexOf("windows") > -1;
	}

	public static boolean isFamilyMac() {
		return osName().indexOf("mac") > -1 || osName().indexOf("darwin") > -1;
	}

	/**
	 * @return os.name, os.version and os.arch of the local system in one line
	 */
	public static String describe() {
		// Uses the raw property values, not lowercased, so the text reads as the JVM reports it.
		return System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch");
	}
}
