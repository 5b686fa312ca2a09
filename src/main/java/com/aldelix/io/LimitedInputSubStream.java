package com.aldelix.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream over the next bytes of another stream, up to a limit: it ends at the limit or at the
 * other stream's end. Closing it skips what is left of its range and leaves the other stream open,
 * positioned after the range.
 */
public class LimitedInputSubStream extends FilterInputStream
{
	public LimitedInputSubStream(InputStream in, long limit)
	{
		super(in);
		if (limit < 0)
			throw new IllegalArgumentException("limit " + limit);
		_remaining = limit;
	}

	@Override
	public int read() throws IOException
	{
		if (_remaining <= 0)
			return -1;
		int b = in.read();
		if (b >= 0)
			_remaining--;
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (_remaining <= 0)
			return -1;
		int n = in.read(b, off, (int) Math.min(len, _remaining));
		if (n > 0)
			_remaining -= n;
		return n;
	}

	@Override
	public long skip(long n) throws IOException
	{
		long skipped = in.skip(Math.min(n, _remaining));
		if (skipped > 0)
			_remaining -= skipped;
		return skipped;
	}

	@Override
	public int available() throws IOException
	{
		return (int) Math.min(in.available(), _remaining);
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public void mark(int readlimit)
	{
		// not supported
	}

	@Override
	public void reset() throws IOException
	{
		throw new IOException("mark/reset not supported");
	}

	@Override
	public void close() throws IOException
	{
		byte[] discard = new byte[4096];
		while (_remaining > 0 && read(discard, 0, discard.length) > 0)
		{
			// skip the rest of the range
		}
		_remaining = 0;
	}

	private long _remaining;
}
