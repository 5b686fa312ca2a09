package com.aldelix.trainer.model;

/** Signals that an error occurred somewhere in extracting data needed by the virtual user from a response to
 * a request in the same virtual user. */
public class ExtractionError extends PlaybackError {

	static final long serialVersionUID = -3934547538345369940L;

	/** Creates an extraction error detected at the given time for the given message.  
	 * <p>
	 * The message is retained as the error's description.
	 * @param time Time extraction error occurred in milliseconds since the epoch.
	 * @param strError Extraction failure message.
	 * @param metric_set_id Metric set active when the error occurred.
	 */
	public ExtractionError(long time, String strError, int metric_set_id) {
		// The message becomes the description; unlike AuthenticationError, no exception is
		// attached.
		super(time, strError, metric_set_id); }
	
}
