package com.dalvinia.com;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;

import org.eclipse.swt.internal.ole.win32.COM;

/**
 * A caller-supplied native byte buffer of a COM out parameter. Data is written from the start of
 * the buffer; writing more than its capacity throws BufferOverflowException. When the call also
 * has an in/out length parameter, that parameter gives the capacity on entry and receives the
 * number of bytes written, or the number needed when they don't fit.
 */
public final class BinaryBuffer
{
	private BinaryBuffer(int address, int capacity, LPLONG length)
	{
		_address = address;
		_capacity = capacity;
		_length = length;
	}

	/**
	 * @param address the buffer, a zero address gives null
	 * @param capacity the size of the buffer in bytes
	 */
	public static BinaryBuffer convert(int address, int capacity)
	{
		return address == 0 ? null : new BinaryBuffer(address, capacity, null);
	}

	/**
	 * @param address the buffer, a zero address gives null
	 * @param length holds the size of the buffer on entry and receives the bytes written; a null
	 *            length leaves the buffer unbounded
	 */
	public static BinaryBuffer convert(int address, LPLONG length)
	{
		if (address == 0)
		{
			return null;
		}
		return new BinaryBuffer(address, length == null ? -1 : length.get(), length);
	}

	/**
	 * @return the size of the buffer in bytes, negative when unbounded
	 */
	public int getCapacity()
	{
		return _capacity;
	}

	/**
	 * @return the number of bytes still free, negative when unbounded
	 */
	public int available()
	{
		return _capacity < 0 ? -1 : _capacity - _transferred;
	}

	/**
	 * @return the number of bytes written so far
	 */
	public int getBytesTransferred()
	{
		return _transferred;
	}

	public void set(byte[] data)
	{
		set(data, 0, data.length);
	}

	public void set(byte[] data, int length)
	{
		set(data, 0, length);
	}

	/**
	 * Replaces the content with length bytes of data starting at offset.
	 */
	public void set(byte[] data, int offset, int length)
	{
		_transferred = 0;
		append(data, offset, length);
	}

	/** Stores a 32-bit value. */
	public void set(int value)
	{
		set(new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) });
	}

	/** Stores a BOOL (32-bit, 1 or 0). */
	public void set(boolean value)
	{
		set(value ? 1 : 0);
	}

	/** Stores the string as a null-terminated wide (UTF-16) string. */
	public void setOleString(String value)
	{
		final byte[] data = (value + '\0').getBytes(StandardCharsets.UTF_16LE);
		set(data);
	}

	public void append(byte[] data)
	{
		append(data, 0, data.length);
	}

	public void append(byte[] data, int length)
	{
		append(data, 0, length);
	}

	public void append(byte[] data, int offset, int length)
	{
		if (offset < 0 || length < 0 || offset + length > data.length)
		{
			throw new IndexOutOfBoundsException();
		}
		if (_capacity >= 0 && _transferred + length > _capacity)
		{
			// The length parameter tells the caller the size it needs.
			if (_length != null)
			{
				_length.set(_transferred + length);
			}
			throw new BufferOverflowException();
		}
		if (length > 0)
		{
			final byte[] part = new byte[length];
			System.arraycopy(data, offset, part, 0, length);
			COM.MoveMemory(_address + _transferred, part, length);
		}
		_transferred += length;
		if (_length != null)
		{
			_length.set(_transferred);
		}
	}

	/**
	 * @return the first length bytes of the buffer as they are now
	 * @throws BufferUnderflowException when the buffer is shorter than length
	 */
	public byte[] getValue(int length)
	{
		if (_capacity >= 0 && length > _capacity)
		{
			throw new BufferUnderflowException();
		}
		final byte[] value = new byte[length];
		COM.MoveMemory(value, _address, length);
		return value;
	}

	/**
	 * @return the 32-bit value at the start of the buffer
	 * @throws BufferUnderflowException when the buffer is shorter than 4 bytes
	 */
	public int getIntValue()
	{
		final byte[] b = getValue(4);
		return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
	}

	/**
	 * @return the length of the null-terminated ASCII string at the start of the buffer, never
	 *         more than the capacity
	 */
	public int getAsciiStringLength()
	{
		final int limit = _capacity < 0 ? Integer.MAX_VALUE : _capacity;
		final byte[] one = new byte[1];
		int length = 0;
		while (length < limit)
		{
			COM.MoveMemory(one, _address + length, 1);
			if (one[0] == 0)
			{
				break;
			}
			length++;
		}
		return length;
	}

	private final int _address;
	private final int _capacity;
	private final LPLONG _length;
	private int _transferred;
}
