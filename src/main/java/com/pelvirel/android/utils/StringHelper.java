/*
 * Encodes a string to bytes and returns an empty array for null. It falls back to the platform
 * default charset when the preferred name is null or cannot be used.
 */
package com.pelvirel.android.utils;

public class StringHelper {
	
	public static byte[] stringGetBytes(String src, String preferredCharsetName) {
		
		if (src == null) {
			return new byte[0];
		}
		
		if (preferredCharsetName != null) {
			try {
				return src.getBytes(preferredCharsetName);
			} catch (Exception e) { 
			}
		}
		return src.getBytes();
	}
}
