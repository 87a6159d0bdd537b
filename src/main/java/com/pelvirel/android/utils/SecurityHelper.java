/*
 * Returns the MD5 digest of the string's default-charset bytes as lowercase hex. On any exception,
 * including a null input, it prints the trace and returns an empty string.
 */
package com.pelvirel.android.utils;

import java.security.MessageDigest;

public class SecurityHelper {
	
	public static String md5(String s) {
		String result = "";
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			digester.update(s.getBytes());
			byte[] messageDigest = digester.digest();
			
			StringBuffer hexString = new StringBuffer();
			int n;
			for (int i = 0; i < messageDigest.length; i++) {
				n = messageDigest[i] & 0xff;
				// Pads each byte to two digits, e.g. 0x0a gives "0a", so the result is 32
				// characters long.
				if (n < 16) hexString.append('0');
				hexString.append(Integer.toHexString(n));
			}
			result = hexString.toString();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
