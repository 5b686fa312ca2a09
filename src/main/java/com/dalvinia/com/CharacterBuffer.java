package com.dalvinia.com;

import java.nio.BufferOverflowException;

import org.eclipse.swt.internal.ole.win32.COM;

/**
 * A caller-supplied native wide-character buffer of a COM out parameter (LPWSTR with a capacity
 * in characters and a DWORD* receiving the length). A string that does not fit with its
 * terminator throws BufferOverflowException after the needed length is reported.
 */
public final class CharacterBuffer
{
	private CharacterBuffer(int address, int capacity, LPLONG length)
	{
		_address = address;
		_capacity = capacity;
		_length = length;
	}

	/**
	 * @param address the buffer, zero gives null
	 * @param capacity the size of the buffer in characters
	 * @param length receives the number of characters written, may be null
	 */
	public static CharacterBuffer convert(int address, int capacity, LPLONG length)
	{
		return address == 0 ? null : new CharacterBuffer(address, capacity, length);
	}

	public int getCapacity()
	{
		return _capacity;
	}

	public void set(CharSequence value)
	{
		final String text = value == null ? "" : value.toString(); //$NON-NLS-1$
		if (text.length() + 1 > _capacity)
		{
			if (_length != null)
			{
				_length.set(text.length() + 1);
			}
			throw new BufferOverflowException();
		}
		final char[] chars = (text + '\0').toCharArray();
		COM.MoveMemory(_address, chars, chars.length * 2);
		if (_length != null)
		{
			_length.set(text.length());
		}
		_value = text;
	}

	/**
	 * @return the string last set, or null when none was
	 */
	public String get()
	{
		return _value;
	}

	private final int _address;
	private final int _capacity;
	private final LPLONG _length;
	private String _value;
}
