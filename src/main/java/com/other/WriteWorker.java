package com.other;

/**
 * Writes responses; secureHeaders gives the security header lines every response carries.
 */
public class WriteWorker {
	public static String secureHeaders() {
		return "X-Frame-Options: SAMEORIGIN\r\n" +
				"X-Content-Type-Options: nosniff\r\n" +
				"Cache-Control: no-store\r\n";
	}
}
