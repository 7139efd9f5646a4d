package com.dynatrace.installer;

public class ZosUtils {

	/**
	 * These are the file endings on which we apply an ASCII-EBCDIC-conversion.
	 */
	private static final String[] FILENAME_ENDINGS_REQUIRING_CONVERSION = { ".ini", ".html", ".css",
			".h", ".xml", "README", ".cpp", "Makefile", ".classpath", ".project", ".sh", ".java", ".installer" };
	
	/**
	 * In contrast to the {@link #FILENAME_ENDINGS_REQUIRING_CONVERSION} these files have to be excluded
	 */
	private static final String[] EXCL_FILENAME_ENDINGS_REQUIRING_CONVERSION = { "collector.config.xml" };
	
	/**
	 * Checks if the endings of <code>entryName</code> matches any of the
	 * entries in {@link #FILENAME_ENDINGS_REQUIRING_CONVERSION} and returns
	 * true if it does.
	 */
	public static boolean requiresConversion(String entryName) {
		// Plain case-sensitive endsWith. "README" and "Makefile" match any name ending in them,
		// but "a.XML" does not match ".xml".
		boolean isRequired = false;
		for (int i = 0; !isRequired && i < FILENAME_ENDINGS_REQUIRING_CONVERSION.length; i++) {
			if (entryName.endsWith(FILENAME_ENDINGS_REQUIRING_CONVERSION[i])) {
				isRequired = true;
			}
		}
		if (isRequired) {
			// Exclusions apply only after an inclusion match. For example, "collector.config.xml"
			// would otherwise convert through ".xml".
			for (int j = 0; isRequired && j < EXCL_FILENAME_ENDINGS_REQUIRING_CONVERSION.length; j++) {
				if (entryName.endsWith(EXCL_FILENAME_ENDINGS_REQUIRING_CONVERSION[j])) {
					isRequired = false;
				}
			}
		}
		return isRequired;
	}
	
	/**
	 * Prints a manual conversion command to System.err consisting
	 * of the pattern in {@link #FILENAME_ENDINGS_REQUIRING_CONVERSION}
	 * so that the user manually trigger the conversion.
	 */
	public static void printManualConversionCommand() {
		// Only the inclusion suffixes are listed. Exclusions are not mentioned to the user.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < FILENAME_ENDINGS_REQUIRING_CONVERSION.length; i++) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(FILENAME_ENDINGS_REQUIRING_CONVERSION[i]);
		}
		System.err.println("Please use following command to convert the files (" + sb.toString() + ") from ASCII TO EBCDIC: ");
		// IBM-1047 is an EBCDIC code page, the target of the conversion.
		System.err.println("iconv -f ISO8859-1 -t IBM-1047 < file> > <outfile>");
	}
}
