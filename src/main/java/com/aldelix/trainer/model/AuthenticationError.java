package com.aldelix.trainer.model;

/** Signals that an error occurred somewhere in authenticating during a test. */
public class AuthenticationError extends PlaybackError {
	
	private static final long	serialVersionUID	= 769648523144706492L;

	/** Creates an authentication error detected at the given time for the given exception.  
	 * <p>
	 * The detail message of the exception is retained as the error's description, and the exception 
	 * itself is set as the error's exception.
	 * @param time Time authentication error occurred in milliseconds since the epoch.
	 * @param ex Exception signaling authentication error.
	 * @param metric_set_id Metric set active when the error occurred.
	 */
	public AuthenticationError(long time, Exception ex, int metric_set_id) {
		// ex must not be null: its message becomes the description before the exception itself is
		// stored.
		super(time, ex.getMessage(), metric_set_id);
		setException(ex);
		
	}

}
