/*
 * Returns a file's first line as the license, or null for an empty file.
 */
package com.ellenia.syncnowafp.example.android;

import java.io.RandomAccessFile;

public class LicenseReader {
	public static String read(String filename) throws Exception {
		RandomAccessFile reader = new RandomAccessFile(filename, "r");
		String license = reader.readLine();
		reader.close();
		return license;
	}
}
