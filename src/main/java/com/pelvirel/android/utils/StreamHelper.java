/*
 * Reads a whole input stream into a string as UTF-8 and closes streams, with variants that print
 * and swallow exceptions instead of throwing them. Every helper accepts a null stream.
 */
package com.pelvirel.android.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamHelper {
	
	public static String stringFromInputStream(InputStream is) throws Exception {
		String result = null;
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			char[] chararray = new char[8192];
			int count;
			// Reads in 8192-char chunks until the end of the stream. A null stream returns null,
			// and the stream is not closed here.
			while ((count = reader.read(chararray)) != -1) {
				sb.append(chararray, 0, count);
			}
			result = sb.toString();
		}
		return result;
	}
	
	public static String stringFromInputStreamNoException(
			InputStream is, boolean closeStream) {
		String result = null;
		try {
			result = stringFromInputStream(is);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			// The stream is closed on request even when reading failed, and in that case null is
			// returned.
			if (closeStream) {
				closeInputStreamNoException(is);
			}
		}
		return result;
	}
	
	
	public static void closeInputStream(
			InputStream is) throws Exception {
		if (is != null) {
			is.close();
		}
	}
	
	public static void closeInputStreamNoException(
			InputStream is) {
		try {
			closeInputStream(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void closeOutputStream(
			OutputStream os) throws Exception {
		if (os != null) {
			os.close();
		}
	}
	
	public static void closeOutputStreamNoException(
			OutputStream os) {
		try {
			closeOutputStream(os);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
