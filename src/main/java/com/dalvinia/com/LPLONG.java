package com.dalvinia.com;

import org.eclipse.swt.internal.ole.win32.COM;

/**
 * A native pointer to a 32-bit value (LONG*, DWORD*, ULONG*) handed in or out of a COM call.
 */
public final class LPLONG
{
	private LPLONG(int address)
	{
		_address = address;
	}

	/**
	 * @return the value the pointer points at
	 */
	public int get()
	{
		final int[] value = new int[1];
		COM.MoveMemory(value, _address, 4);
		return value[0];
	}

	public void set(int value)
	{
		COM.MoveMemory(_address, new int[] { value }, 4);
	}

	public int getAddress()
	{
		return _address;
	}

	/**
	 * A zero address (a NULL out parameter) gives null.
	 */
	public static LPLONG convert(int address)
	{
		return address == 0 ? null : new LPLONG(address);
	}

	@Override
	public String toString()
	{
		return "LPLONG@" + Integer.toHexString(_address); //$NON-NLS-1$
	}

	private final int _address;
}
