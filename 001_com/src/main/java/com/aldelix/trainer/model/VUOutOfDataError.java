package com.aldelix.trainer.model;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.ExceptionUtils;

/**
 * VUOutOfDataError
 * 
 * Used to indicate that a Virtual User has run out of data.
 */
public class VUOutOfDataError extends PlaybackError
{
	/**
	 * Constructor for VUOutOfDataError.
	 * @param time Time when the error occurred in the test run.
	 * @param oode The OutOfDataError object that caused this PlaybackError object to be created.
	 * @param metric_set_id The id of the metric set being run at this time.
	 */
	public VUOutOfDataError( long time, OutOfDataError oode, int metric_set_id )
	{
		// The user-facing message is the localized prefix followed by the cause's message for the
		// user.
		this( time, TextFactory.getText("VUOutOfDataError.prefix") + " " + ExceptionUtils.getMessageForUser( oode ), oode, metric_set_id);
	}


	/**
	 * Constructor for VUOutOfDataError
	 * @param time Time when the error occurred in the test run.
	 * @param strInfoMsg A message describing the error.
	 * @param oode The OutOfDataError that caused this PlaybackError to be created.
	 * @param metric_set_id The id of the metric set being run at this time.
	 */
	public VUOutOfDataError( long time, String strInfoMsg,
							OutOfDataError oode, int metric_set_id )
	{
		super( time, strInfoMsg, metric_set_id );
		// The cause is attached after the parent constructor, which takes only the time, the
		// message and the metric set id.
		setException( oode );
	}

	
	private static final long serialVersionUID = 5173775385931262792L;

}
