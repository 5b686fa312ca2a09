/*
 * Turns a Throwable and its chain of causes into text: the full printed stack trace, the deepest
 * cause, or the first message worth showing a user.
 */
package com.dalvinia.util;

public class ExceptionUtils 
{
	/**
	 * Get a String containing the stack trace of the exception
	 */
	public static String getStackTrace( final Throwable thrown )
	{
		java.io.StringWriter _sw = new java.io.StringWriter(512);
		java.io.PrintWriter _pw = new java.io.PrintWriter( _sw );
		thrown.printStackTrace( _pw );
		// Flush before reading the buffer so any output still held by the PrintWriter reaches the
		// StringWriter.
		_pw.flush();
		_pw.close();
		return( _sw.toString() );
	}
	
	public static Throwable getRootException( final Throwable exc2 )
	{
		Throwable exc = exc2;
		Throwable cause = exc.getCause();
		while( cause != null )
		{
			exc = cause;
			cause = exc.getCause();
		}
		return exc;
	}

	public static String getMessageForUser( final Throwable exc )
	{
		String sMessage = null;
		Throwable causal_exc = exc , last_cause = exc;
		do 
		{
			sMessage = causal_exc.getLocalizedMessage();
			if( sMessage != null ) last_cause = causal_exc;
			causal_exc = causal_exc.getCause() ;
			if( sMessage != null )
			{
				// A message equal to its cause's toString() only wraps that cause, so the walk
				// goes on to the cause for a more specific message.
				if( causal_exc == null || sMessage.equals(causal_exc.toString()) == false )	// causal is different message, we got one!
				{
					break;
				}
			}
		} while ( causal_exc != null );

		// Reached when the last exception examined had no message; falls back to the toString() of
		// the last exception that had one, or of exc itself.
		if( sMessage == null ) 
		{
			sMessage = last_cause.toString();
		}

		return( sMessage );
	}
}
