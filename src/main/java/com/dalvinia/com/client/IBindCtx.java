package com.dalvinia.com.client;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;

import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IBindCtx interface pointer (the bind context of a moniker operation).
 */
public class IBindCtx extends IUnknown
{
	public IBindCtx(int address)
	{
		super(address);
	}

	/**
	 * A zero address gives null; no reference is added.
	 */
	public static IBindCtx convert(int address)
	{
		return address == 0 ? null : new IBindCtx(address);
	}

	/**
	 * Creates a new bind context; the caller releases it.
	 * 
	 * @throws IllegalStateException when the context can't be made
	 */
	public static IBindCtx CreateBindCtx()
	{
		final int[] ppbc = new int[1];
		final int hr = CreateBindCtx(0, ppbc);
		if (!CoreOlePlugin.isSuccess(hr) || ppbc[0] == 0)
		{
			throw new IllegalStateException("CreateBindCtx", new ComException(hr)); //$NON-NLS-1$
		}
		return new IBindCtx(ppbc[0]);
	}

	/** ole32 CreateBindCtx(reserved, ppbc) */
	private static native int CreateBindCtx(int reserved, int[] ppbc);
}
