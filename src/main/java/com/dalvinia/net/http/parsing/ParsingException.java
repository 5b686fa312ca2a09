package com.dalvinia.net.http.parsing;

/**
 * Thrown when data can not be parsed (or written) as the expected HTTP/content format.
 */
public class ParsingException extends Exception {

	public ParsingException() {
		super();
	}

	public ParsingException(String message) {
		super(message);
	}

	public ParsingException(Throwable cause) {
		super(cause);
	}

	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
