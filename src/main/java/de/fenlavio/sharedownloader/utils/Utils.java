/*
 * Static helpers for reading a file as text, converting Base64, testing for blank strings and
 * formatting byte counts for display.
 */
package de.fenlavio.sharedownloader.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	/**
	 * Reads a whole UTF-8 file; null if it cannot be read.
	 */
	public static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			// The buffer is sized from the file's length when the file is opened. The loop stops
			// at end of stream or when the buffer is full, so a file that shrank yields only the
			// bytes read, and one that grew is cut at the old length.
			byte[] data = new byte[(int) file.length()];
			int pos = 0;
			int read;
			while (pos < data.length && (read = in.read(data, pos, data.length - pos)) != -1) {
				pos += read;
			}
			return new String(data, 0, pos, "UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	public static String encodeBase64(byte[] data) {
		// NO_WRAP keeps the encoded text on one line, without line breaks.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decodeBase64(String content) {
		return Base64.decode(content, Base64.DEFAULT);
	}

	public static boolean isStringEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	/**
	 * Size with the largest fitting unit, for example 1536 gives "1.50 KB".
	 */
	public static String formatSize(long size) {
		if (size < 1024)
			return size + " B";
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB, so 1048576 gives "1.00
		// MB".
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f %s", value, UNITS[unit]);
	}

	public static String formatMByte(long size) {
		return String.format(Locale.US, "%.2f MB", size / (1024.0 * 1024.0));
	}
}
