package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLDocument5 interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLDocument5 extends IDispatch
{
	public IHTMLDocument5(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLDocument5 = CoreOlePlugin.stringToGuid("{3050f80c-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDocument5 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDocument5);
		return instance != 0 ? new IHTMLDocument5(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLDocument5 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDocument5, rc));
		return rc[0] != 0 ? new IHTMLDocument5(rc[0]) : null;
	}

	public IHTMLDOMNode getDoctype() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
	}

	public IHTMLDOMAttribute createAttribute(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLDOMAttribute(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLDOMNode createComment(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getCompatMode() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}
}
