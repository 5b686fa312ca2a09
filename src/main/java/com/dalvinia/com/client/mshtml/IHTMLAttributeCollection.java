package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLAttributeCollection interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLAttributeCollection extends IDispatch
{
	public IHTMLAttributeCollection(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLAttributeCollection = CoreOlePlugin.stringToGuid("{3050f4c3-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLAttributeCollection attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLAttributeCollection);
		return instance != 0 ? new IHTMLAttributeCollection(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLAttributeCollection cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLAttributeCollection, rc));
		return rc[0] != 0 ? new IHTMLAttributeCollection(rc[0]) : null;
	}

	public int getLength() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), rc));
		return rc[0];
	}
}
