package com.dalvinia.util.usage;

/**
 * Gathers statistics from the session logs handed to it one by one.
 */
public interface SessionLogCalculator
{
	void processLog(SessionLog log);
}
