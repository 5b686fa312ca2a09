package com.aldelix.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * Reads the raw bytes of an {@link ObjectInput} as an input stream. Closing it leaves the object
 * input open.
 */
public class ObjectInputToStreamAdapter extends InputStream
{
	public ObjectInputToStreamAdapter(ObjectInput in)
	{
		_in = in;
	}

	@Override
	public int read() throws IOException
	{
		return _in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		return _in.read(b, off, len);
	}

	@Override
	public long skip(long n) throws IOException
	{
		return _in.skip(n);
	}

	@Override
	public int available() throws IOException
	{
		return _in.available();
	}

	@Override
	public void close()
	{
		// the object input stays open for what follows
	}

	private final ObjectInput _in;
}
