/*
 * Reports an OutOfDataError as a playback error for the given vu, using its user-facing message
 * and keeping it as the exception.
 */
package com.aldelix.trainer.model;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.util.ExceptionUtils;

public class VUOutOfDataError extends PlaybackError {

	public VUOutOfDataError(
	    long elapsed_time,
	    OutOfDataError out_of_data,
	    int vu)
	{
		super(elapsed_time, ExceptionUtils.getMessageForUser(out_of_data), vu);
		setException(out_of_data);
    }

	private static final long serialVersionUID = 5173775385931262792L;
}
