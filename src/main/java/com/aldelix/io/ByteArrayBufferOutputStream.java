package com.aldelix.io;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.OutputStream;

/**
 * An output stream that collects what is written in a {@link ByteArrayBuffer}, which is handed
 * out without copying.
 */
public class ByteArrayBufferOutputStream extends OutputStream
{
	/** @param size_hint the expected number of bytes */
	public ByteArrayBufferOutputStream(int size_hint)
	{
		_buffer = new ByteArrayBuffer(size_hint);
	}

	@Override
	public void write(int b)
	{
		_buffer.addByte((byte) b);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		_buffer.addBytes(b, off, len);
	}

	/** The buffer written to; later writes change it. */
	public ByteArrayBuffer getBuffer()
	{
		return _buffer;
	}

	private final ByteArrayBuffer _buffer;
}
