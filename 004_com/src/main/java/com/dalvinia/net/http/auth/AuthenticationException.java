package com.dalvinia.net.http.auth;

/**
 * Thrown when an authentication handshake can not be carried out.
 */
public class AuthenticationException extends Exception {

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
