/*
 * Carries one progress report from a Process: its source, one of the type constants below, a
 * percent value and a message. The message defaults to an empty string and can be replaced after
 * construction, as CommandThread does for ERROR events.
 */
package com.aldelix.process;

public class ProcessEvent 
{
	public ProcessEvent(Process src, int iType, int iPercent)
	{
		_src = src;
		_iType = iType;
		_iPercentFinished = iPercent;
	}

	public ProcessEvent(Process src, int iType, int iPercent, String message)
	{
		this(src, iType, iPercent);
		_strError = message;
	}

	public Process getSource()
	{
		return _src;
	}

	public int getType()
	{
		return _iType;
	}
	
	public int getPercentFinished()
	{
		return _iPercentFinished;
	}

	public String getMessage()
	{
		return _strError;
	}
	
	public void setMessage(String message)
	{
		_strError = message;
	}
	
	public String toString()
	{
		// Shows only the type and percent; the source and message are left out.
		return "type=" + _iType + ", %=" + _iPercentFinished;
	}

	/**
	 * Values for _iType. CommandThread sends STARTING with 0 and then 100 around a start, and
	 * STOPPING with 0 on interrupt and 100 when run ends.
	 */
	public static final int STARTING = 0;
	public static final int RUNNING = 1;
	public static final int STOPPING = 2;
	public static final int ERROR = 3;
	public static final int STATUS = 4;
	
	private Process _src;
	private int _iType;
	private int _iPercentFinished;
	private String _strError = "";
}
