package com.teltaria.android.andred.util.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base64 (RFC 4648 alphabet) on java.util.Base64. The stream forms return the number of
 * characters written.
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static int encode(byte[] data, int pos, int len, OutputStream out) throws IOException {
		byte[] encoded = java.util.Base64.getEncoder().encode(Arrays.copyOfRange(data, pos, pos + len));
		out.write(encoded);
		return encoded.length;
	}

	/**
	 * Breaks the output into lines of breakLength characters, each ended by CRLF.
	 */
	public static int encode(byte[] data, int pos, int len, int breakLength, OutputStream out) throws IOException {
		byte[] encoded = java.util.Base64.getMimeEncoder(breakLength, new byte[] { '\r', '\n' })
				.encode(Arrays.copyOfRange(data, pos, pos + len));
		out.write(encoded);
		return encoded.length;
	}

	/**
	 * Line breaks and other characters outside the alphabet are skipped.
	 */
	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
