/*
 * Wraps an unexpected throwable as an application error with a time, logging the message and
 * throwable as soon as it is constructed.
 */
package com.dalvinia.util;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

public class SoftwareError extends com.aldelix.util.Error
{
	public SoftwareError(long time, String error, Throwable exception)
	{
		super(time,error);
		_exception = exception;
		Debug.log.out(error,exception);
	}

	public SoftwareError(long time, Throwable exception)
	{
		// The shorter constructor supplies the localized generic message, so it logs too.
		this(time, TextFactory.getText("SoftwareError.unexpected"), exception);
	}

	@Override
	public Throwable getException()
	{
		return _exception;
	}

	private Throwable
		_exception;

	static final long serialVersionUID = -4248713985710188974L;
}
