package com.calnodex.sarr.aritclient;

/**
 * Base64 of the documents exchanged with the registry.
 */
public class Base64 {

	/**
	 * The MIME decoder skips line breaks, so wrapped base64 decodes too.
	 */
	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
