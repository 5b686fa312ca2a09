package com.aldelix.util;

/**
 * Told of each message written to the debug log, e.g. to show it in a console view.
 */
public interface DebugListener
{
	void messageSent(String message);
}
