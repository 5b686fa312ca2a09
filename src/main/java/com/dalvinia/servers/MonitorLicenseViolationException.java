/*
 * Checked, final exception that does not extend MonitorValidationException, so handlers for
 * validation failures do not catch it; its constructors only forward the message and cause.
 */
package com.dalvinia.servers;

public final class MonitorLicenseViolationException extends Exception
{
	private static final long serialVersionUID = -6859430245567490981L;

	public MonitorLicenseViolationException()
	{
		super();
	}

	public MonitorLicenseViolationException(String message)
	{
		super(message);
	}

	public MonitorLicenseViolationException(Throwable cause)
	{
		super(cause);
	}

	public MonitorLicenseViolationException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
