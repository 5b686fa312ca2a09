package com.aldelix.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the same bytes to two streams, the first then the second. Flushing and closing reach
 * both.
 */
public class DuplicationOutputStream extends OutputStream
{
	public DuplicationOutputStream(OutputStream first, OutputStream second)
	{
		if (first == null || second == null)
			throw new NullPointerException();
		_first = first;
		_second = second;
	}

	@Override
	public void write(int b) throws IOException
	{
		_first.write(b);
		_second.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		_first.write(b, off, len);
		_second.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		_first.flush();
		_second.flush();
	}

	/** Closes both, the second even when closing the first fails. */
	@Override
	public void close() throws IOException
	{
		try
		{
			_first.close();
		}
		finally
		{
			_second.close();
		}
	}

	private final OutputStream _first;
	private final OutputStream _second;
}
