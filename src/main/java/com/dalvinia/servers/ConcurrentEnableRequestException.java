/*
 * Checked exception that extends MonitorValidationException, so handlers for that type also catch
 * it; each of its four constructors only forwards the message and cause.
 */
package com.dalvinia.servers;

public class ConcurrentEnableRequestException extends MonitorValidationException
{
	private static final long serialVersionUID = 6065847921619510176L;

	public ConcurrentEnableRequestException()
	{
		super();
	}

	public ConcurrentEnableRequestException(String message)
	{
		super(message);
	}

	public ConcurrentEnableRequestException(Throwable cause)
	{
		super(cause);
	}

	public ConcurrentEnableRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
