package com.dalvinia.blockdata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A data block over a {@link ByteBuffer}, heap or direct, from its start to its limit.
 * Each view handed out has its own position and limit, so readers don't disturb one another.
 */
public class BufferBlock implements BufferedDataBlock
{
	public BufferBlock(ByteBuffer buffer)
	{
		if (buffer == null)
			throw new NullPointerException("buffer");
		_buffer = buffer;
	}

	@Override
	public ByteBuffer getBuffer()
	{
		ByteBuffer view = _buffer.duplicate();
		view.order(_buffer.order());
		view.rewind();
		return view;
	}

	@Override
	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(toByteArray());
	}

	@Override
	public int getInputLength()
	{
		return _buffer.limit();
	}

	/** A heap copy of the data, which can be serialized. */
	@Override
	public DataBlock compact()
	{
		return new ByteArrayDataBlock(toByteArray());
	}

	private byte[] toByteArray()
	{
		ByteBuffer view = getBuffer();
		byte[] data = new byte[view.remaining()];
		view.get(data);
		return data;
	}

	private Object writeReplace()
	{
		return compact();
	}

	private final transient ByteBuffer _buffer;
	private static final long serialVersionUID = 6310874260943512307L;
}
