package com.aldelix.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Passes writes on, but first checks whether the writing thread was interrupted, and if so throws
 * {@link InterruptedIOException}: a long write, such as a save, can so be cancelled. The thread's
 * interrupt status is left set.
 */
public class InterruptPollingOutputStream extends FilterOutputStream
{
	public InterruptPollingOutputStream(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		checkInterrupt();
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		checkInterrupt();
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		checkInterrupt();
		out.flush();
	}

	private static void checkInterrupt() throws InterruptedIOException
	{
		if (Thread.currentThread().isInterrupted())
			throw new InterruptedIOException("writing interrupted");
	}
}
