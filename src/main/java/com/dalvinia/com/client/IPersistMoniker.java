package com.dalvinia.com.client;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IMoniker;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IPersistMoniker interface pointer. Slots: IUnknown 0-2, GetClassID 3, IsDirty 4,
 * Load 5, Save 6, SaveCompleted 7, GetCurMoniker 8.
 */
public class IPersistMoniker extends IUnknown
{
	public IPersistMoniker(int address)
	{
		super(address);
	}

	/**
	 * Loads the object from the moniker.
	 * 
	 * @return the HRESULT
	 */
	public int Load(boolean fFullyAvailable, IMoniker pimkName, IBindCtx pibc, int grfMode)
	{
		return COM.VtblCall(5, getAddress(), fFullyAvailable ? 1 : 0, pimkName == null ? 0 : pimkName.getAddress(),
			pibc == null ? 0 : pibc.getAddress(), grfMode);
	}
}
