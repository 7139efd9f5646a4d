/*
 * String replacement helpers that replace every occurrence of a pattern.
 */
package com.dynatrace.util;

public final class StringUtils {
	
	public static String modifiedExtractionMessage(String entry, String replacePattern, String replaceBy) {
		String ret = null;
		if (entry != null && replacePattern != null && replaceBy != null) {
			int lastPos = -1;
			int posOfReplacePattern;
			// The search restarts after the inserted text, so a replacement that contains the
			// pattern is not replaced again: "aXa" with "a" to "aa" gives "aaXa", then the search
			// from index 2 gives "aaXaa". An empty pattern breaks out at once, and a null argument
			// returns null.
			while ((posOfReplacePattern = entry.indexOf(replacePattern, lastPos != -1 ? lastPos + replaceBy.length() : lastPos + 1)) != -1) {
				if (replacePattern.length() == 0) {
					break;
				}
				entry = entry.substring(0, posOfReplacePattern)
					+ replaceBy
					+ entry.substring(posOfReplacePattern + replacePattern.length(),
							entry.length());
				lastPos = posOfReplacePattern;
			}
			ret = entry;
		}
		
		return ret;
	}
	
	/**
	 * Copies the text between non-overlapping matches, found left to right, into a buffer: "a-b-c"
	 * with "-" to "+" gives "a+b+c", and "aaa" with "aa" to "b" gives "ba". Input with no match is
	 * returned unchanged.
	 */
	public static String replaceAll(String target, String toReplace, String replacedBy) {
		int start = target.indexOf(toReplace);
		if (start == -1) {
			return target;
		}
		int lf = toReplace.length();
		char[] targetChars = target.toCharArray();
		StringBuffer buffer = new StringBuffer();
		int copyFrom = 0;
		while (start != -1) {
			buffer.append(targetChars, copyFrom, start - copyFrom);
			buffer.append(replacedBy);
			copyFrom = start + lf;
			start = target.indexOf(toReplace, copyFrom);
		}
		buffer.append(targetChars, copyFrom, targetChars.length - copyFrom);
		return buffer.toString();
	}
}
