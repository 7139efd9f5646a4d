/*
 * Fixed command-line flags, each in a short and long spelling (for example -b and -bitness);
 * matches tests a raw argument by exact, case-sensitive string equality, so a caller must check
 * both spellings.
 */
package com.dynatrace.installer;

public final class CmdArg {
	public static final CmdArg B = new CmdArg("-b");
	public static final CmdArg BITNESS = new CmdArg("-bitness");

	public static final CmdArg T = new CmdArg("-t");
	public static final CmdArg TARGETFOLDER = new CmdArg("-targetFolder");

	public static final CmdArg Y = new CmdArg("-y");
	public static final CmdArg YES = new CmdArg("-yes");

	public static final CmdArg N = new CmdArg("-n");
	public static final CmdArg NO = new CmdArg("-no");

	public static final CmdArg J = new CmdArg("-j");
	public static final CmdArg JAVAHOME = new CmdArg("-javaHome");

	private final String value;

	private CmdArg(String aValue) {
		if (aValue == null) {
			throw new NullPointerException();
		}

		value = aValue;
	}

	public final boolean matches(String other) {
		// A null argument never matches instead of throwing.
		if (other == null) {
			return false;
		}

		return other.equals(this.value);
	}

	public final String toString() {
		return value;
	}
}
