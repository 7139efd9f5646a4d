/*
 * Re-encodes a file in place by reading all its bytes, decoding them with one charset and writing
 * the text back with another; ascii2ebcdic and ebcdic2ascii fix the pair to ISO8859-1 and IBM1047.
 */
package com.dynatrace.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileConverter {

private static String readFileAsString(File file, String charsetName)
		throws java.io.IOException {
	long length = file.length();
	// The buffer is an int-indexed byte array, so a file larger than Integer.MAX_VALUE bytes is
	// rejected with an IOException.
	if (length > Integer.MAX_VALUE) {
		throw new IOException("File too large (" + length + ")");
	}
	byte[] buf = new byte[(int) length];
	FileInputStream fis = new FileInputStream(file);
	try {
		fis.read(buf);
	} finally {
		fis.close();
	}
	return new String(buf, charsetName);
}

private static void writeFileFromString(File file, String s,
		String charsetName) throws IOException {
	FileOutputStream fos = new FileOutputStream(file);
	try {
		fos.write(s.getBytes(charsetName));
	} finally {
		fos.close();
	}
}

public static void convert(File file, String fromCharsetName,
		String toCharsetName) throws IOException {
	// The file is read completely before writeFileFromString opens it, because opening a
	// FileOutputStream truncates the file.
	String s = readFileAsString(file, fromCharsetName);
	writeFileFromString(file, s, toCharsetName);
}

public static void ascii2ebcdic(File file) throws IOException {
	convert(file, "ISO8859-1", "IBM1047");
}

public static void ebcdic2ascii(File file) throws IOException {
	convert(file, "IBM1047", "ISO8859-1");
}
}
