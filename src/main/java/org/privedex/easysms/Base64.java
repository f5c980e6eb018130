/*
 * Wraps android.util.Base64 decoding with default flags for the header credentials.
 */
package org.privedex.easysms;

/**
 * Decodes the Base64 credentials of an HTTP Basic Authorization header.
 */
public class Base64 {

	static byte[] base64ToByteArray(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
