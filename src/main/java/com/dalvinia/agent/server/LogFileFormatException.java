package com.dalvinia.agent.server;

import java.io.IOException;

/**
 * An agent log file holds data that is not in the expected format.
 */
public class LogFileFormatException extends IOException
{
	public LogFileFormatException(String message)
	{
		super(message);
	}

	public LogFileFormatException(String message, Throwable cause)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = -5640119526834706287L;
}
