package com.aldelix.net.ssl;

/**
 * Thrown when a client certificate (key store) can not be found or opened.
 */
public class CertificateLoadException extends Exception {

	public CertificateLoadException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
