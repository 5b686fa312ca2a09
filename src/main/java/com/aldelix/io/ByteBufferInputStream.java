package com.aldelix.io;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a buffer; reading advances the buffer's position.
 */
public class ByteBufferInputStream extends InputStream
{
	public ByteBufferInputStream(ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("buffer");
		_buffer = buffer;
	}

	@Override
	public int read()
	{
		return _buffer.hasRemaining() ? _buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		if (len == 0)
			return 0;
		if (!_buffer.hasRemaining())
			return -1;
		int n = Math.min(len, _buffer.remaining());
		_buffer.get(b, off, n);
		return n;
	}

	@Override
	public long skip(long n)
	{
		int skipped = (int) Math.max(0, Math.min(n, _buffer.remaining()));
		_buffer.position(_buffer.position() + skipped);
		return skipped;
	}

	@Override
	public int available()
	{
		return _buffer.remaining();
	}

	@Override
	public boolean markSupported()
	{
		return true;
	}

	@Override
	public synchronized void mark(int readlimit)
	{
		_buffer.mark();
	}

	@Override
	public synchronized void reset()
	{
		_buffer.reset();
	}

	private final ByteBuffer _buffer;
}
