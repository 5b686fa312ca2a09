package com.dalvinia.com.server;

/**
 * Base of the method tables whose vtbl is built by native code: the native createVtbl of a
 * subclass stores the address of the native interface pointer here.
 */
public abstract class NativeUnknown
{
	/**
	 * @return the address of the native interface pointer, 0 once disposed or before creation
	 */
	public final int getVtbl()
	{
		return _vtbl;
	}

	/** Set by native code. */
	protected int _vtbl;
}
