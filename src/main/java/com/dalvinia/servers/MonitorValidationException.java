/*
 * Checked base exception for monitor validation failures; ConcurrentEnableRequestException extends
 * it, and the HTTP monitor test raises it for its timeout error.
 */
package com.dalvinia.servers;

public class MonitorValidationException extends Exception
{
	private static final long serialVersionUID = -654836277027923946L;

	public MonitorValidationException()
	{
		super();
	}

	public MonitorValidationException(String message)
	{
		super(message);
	}

	public MonitorValidationException(Throwable cause)
	{
		super(cause);
	}

	public MonitorValidationException(String message, Throwable cause)
	{
		super(message, cause);
	}

}
