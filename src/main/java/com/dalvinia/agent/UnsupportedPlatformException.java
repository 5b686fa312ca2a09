package com.dalvinia.agent;

/**
 * The operating system offers no performance monitor the agent can use.
 */
public class UnsupportedPlatformException extends Exception
{
	public UnsupportedPlatformException()
	{
		super("Server monitoring is not supported on " + System.getProperty("os.name"));
	}

	private static final long serialVersionUID = 2196447386620958411L;
}
