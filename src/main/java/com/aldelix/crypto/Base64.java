package com.aldelix.crypto;

/**
 * Base64 encoding (RFC 4648, standard alphabet, with padding), done by java.util.Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/** @return the Base64 text of the bytes. */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** @return the Base64 form of the bytes, as (ASCII) bytes. */
	public static byte[] encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * @return the bytes of the Base64 text; line breaks in the text are allowed.
	 * @throws IllegalArgumentException when the text is not Base64.
	 */
	public static byte[] decode(String encoded) {
		return java.util.Base64.getMimeDecoder().decode(encoded);
	}
}
