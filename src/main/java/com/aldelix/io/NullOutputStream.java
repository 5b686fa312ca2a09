package com.aldelix.io;

import java.io.OutputStream;

/**
 * An output stream that throws away what is written to it.
 */
public class NullOutputStream extends OutputStream
{
	@Override
	public void write(int b)
	{
		// discarded
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		// discarded
	}
}
