/*
 * Collects diagnostic log output in an in-memory buffer that starts with a fixed header.
 * writeOutput appends each message, an optional newline and any stack trace, getLog returns the
 * text, and reset starts over with only the header.
 */
package com.aldelix.util;

import com.dalvinia.util.ExceptionUtils;

import java.io.File;

public class ThreadLocalLogger extends BaseLogger
{
	/**
	 * PREFIX is a compile-time constant, so it is already set here even though it is declared
	 * below.
	 */
	private StringBuilder _builder = new StringBuilder(PREFIX);
	private boolean _echo_to_default_logger;
	
	private static final String PREFIX = "Virtual User diagnostic log:\n"; 
	
	public ThreadLocalLogger(boolean echo) 
	{
		_echo_to_default_logger = echo;
	}
	
	@Override
	protected void initOutput() 
	{
	}
	
	public String getLog()
	{
		String result = _builder.toString();
		if(result.equals(PREFIX))
		{
			// The marker goes into the buffer itself, so later messages follow it.
			_builder.append("(log is empty)\n");
			result = _builder.toString();
		}
		return result;
	}
	
	@Override
	protected void writeOutput(String msg, Throwable cause, boolean newline) 
	{
		_builder.append(msg);
		if(newline) { _builder.append("\n"); }
		if(cause != null)
		{
			_builder.append(ExceptionUtils.getStackTrace(cause));
		}
		
	}
	
	public boolean echoToDefaultLogger()
	{
		return _echo_to_default_logger;
	}

	@Override
	public void importTextFile(File file) {
		_builder.append("text file import not implemented in ThreadLocalLogger. Ignoring file: ").append(file.getAbsolutePath()).append("\n");
	}
	

	public void reset()
	{
		_builder = new StringBuilder(PREFIX);
	}
	
	@Override
	public String toString()
	{
		return "ThreadLocalLogger";
	}
}
