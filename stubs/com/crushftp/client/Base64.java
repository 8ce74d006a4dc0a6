// Stand-in for the host program's Base64 helper, handing on to java.util.Base64.
package com.crushftp.client;

public class Base64 {
	public static byte[] decode(String s) {
		return java.util.Base64.getDecoder().decode(s);
	}

	public static String encodeBytes(byte[] b) {
		return java.util.Base64.getEncoder().encodeToString(b);
	}
}
