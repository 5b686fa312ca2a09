package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;

/**
 * Result of a server monitor limit check. _actual_limit is the number quoted in the failure
 * message.
 */
public final class ServerMonitorLimitResult
{
	public static final int OK = 0;
	public static final int FAILED_DEMO = 1;
	public static final int FAILED_LICENSE = 2;
	
	private final int _result;
	private final int _actual_limit;
	
	public ServerMonitorLimitResult(int result, int actual_limit)
	{
		_result = result;
		_actual_limit = actual_limit;
	}
	
	public int getResult() { return _result; }
	
	/**
	 * Returns a message explaining why the limit isn't enough if result is any
	 * value other than OK. Returns null if result is OK.
	 */
	public String getMessage()
	{
		// Any result code other than the two failure codes, including unknown ones, yields null.
		if(_result == FAILED_LICENSE)
			return TextFactory.getText(
				"license-constraint.too_many_servers_for_license",
				Integer.valueOf(_actual_limit));
		else if(_result == FAILED_DEMO)
			return TextFactory.getText(
				"license-constraint.too_many_servers_for_demo",
				Integer.valueOf(_actual_limit));
		else
			return null;
	}
}
