package com.dalvinia.util;

/**
 * Somewhere to write log messages, one per call.
 */
public interface MessageLogger
{
	void logMessage(String message);

	/** Ends the log; no messages are written after. */
	void close();
}
