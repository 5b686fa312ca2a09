package com.aldelix.util;

import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.io.Reader;

/**
 * A logger that writes to the console only (System.out, stack traces to System.err), e.g. until a
 * log file has been chosen. Debug listeners hear each message too.
 */
public class ConsoleLogger extends BaseLogger
{
	@Override
	protected void initOutput()
	{
		// the console is always there
	}

	@Override
	protected void writeOutput(String message, Throwable ex, boolean newline)
	{
		synchronized (System.out)
		{
			if (newline)
				System.out.println(message);
			else
				System.out.print(message);
			System.out.flush();
			if (ex != null)
			{
				ex.printStackTrace();
				System.err.flush();
			}
		}
		_listener.messageSent(newline ? "\n" + message : message);
	}

	/** Copies the file's text to the console between two marker lines. */
	@Override
	public synchronized void importTextFile(File text_file)
	{
		System.out.println("#-----> Imported file: " + text_file);
		try
		{
			Reader input = FileUtilities.openText(text_file);
			try
			{
				char[] buf = new char[4096];
				for (int n; (n = input.read(buf)) > 0; )
					System.out.print(new String(buf, 0, n));
			}
			finally
			{
				input.close();
			}
			System.out.println();
		}
		catch (IOException ioex)
		{
			System.out.println();
			System.out.println("Error importing file: " + ioex);
		}
		System.out.println("#-----> End of file: " + text_file);
	}
}
