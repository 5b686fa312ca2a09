package com.dalvinia.net;

/**
 * The server closed the connection before the response was complete.
 */
public class UnexpectedConnectionCloseError extends NetworkError {

	public UnexpectedConnectionCloseError(Throwable exception) {
		super("The connection was closed unexpectedly", exception);
	}

	private static final long serialVersionUID = 1L;
}
