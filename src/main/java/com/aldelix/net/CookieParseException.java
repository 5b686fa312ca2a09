package com.aldelix.net;

/**
 * Thrown when a cookie header holds an attribute that can not be parsed (e.g. a bad expiration date).
 */
public class CookieParseException extends Exception {

	public CookieParseException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
