package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLDocument4 interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLDocument4 extends IDispatch
{
	public IHTMLDocument4(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLDocument4 = CoreOlePlugin.stringToGuid("{3050f69a-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDocument4 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDocument4);
		return instance != 0 ? new IHTMLDocument4(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLDocument4 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDocument4, rc));
		return rc[0] != 0 ? new IHTMLDocument4(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int focus()
	{
		return COM.VtblCall(7, getAddress());
	}

	public boolean hasFocus() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is true.
		return (rc[0] & 0xffff) != 0;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setMedia(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(13, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getMedia() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public String getURLUnencoded() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(20, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}
}
