/*
 * Writes each message as given to a file, adding no newline, and catches failures so that logging
 * never throws.
 */
package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class FileMessageLogger
implements MessageLogger
{
	public FileMessageLogger(File file) throws FileNotFoundException
	{
		_outstream = new PrintStream(new FileOutputStream(file));
	}

	@Override
	public void logMessage(String message)
	{
		try
		{
			_outstream.print(message);
		}
		catch(Exception e)
		{
			// This also catches the NullPointerException from a call made after close, which only
			// gets logged.
			Debug.log.out("FileMessageLogger.logMessage() - Unable to log message: "+message, e);
		}
	}

	@Override
	public void close()
	{
		if(_outstream != null)
		{
			_outstream.close();
			_outstream = null;
		}
	}

	PrintStream _outstream;
}
