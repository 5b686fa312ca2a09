package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.io.TransactionInterceptException;

/**
 * Thrown when an authentication handshake can not be carried out; the transaction is not reissued.
 */
public class AuthenticationException extends TransactionInterceptException {

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
