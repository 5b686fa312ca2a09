package com.dalvinia.net;

/**
 * The client (browser) side of a connection went away while a transaction was under way.
 */
public class ClientConnectionAbandonedError extends NetworkError {

	public ClientConnectionAbandonedError(Throwable exception) {
		super("The client abandoned the connection", exception);
	}

	private static final long serialVersionUID = 1L;
}
