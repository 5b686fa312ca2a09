package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLDocument3 interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLDocument3 extends IDispatch
{
	public IHTMLDocument3(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLDocument3 = CoreOlePlugin.stringToGuid("{3050f485-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDocument3 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDocument3);
		return instance != 0 ? new IHTMLDocument3(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLDocument3 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDocument3, rc));
		return rc[0] != 0 ? new IHTMLDocument3(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int releaseCapture()
	{
		return COM.VtblCall(7, getAddress());
	}

	public IHTMLDOMNode createTextNode(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLDOMNode(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLElement getDocumentElement() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
	}

	/**
	 * Returns the raw HRESULT unchecked.
	 */
	public int setDir(String v)
	{
		int bstr = OleTools.toBSTR(v);
		try
		{
			return COM.VtblCall(28, getAddress(), bstr);
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public String getDir() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(29, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// The caller owns the returned BSTR; freeing 0 after a failed call is a no-op.
			COM.SysFreeString(rc[0]);
		}
	}

	public IHTMLDocument2 createDocumentFragment() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(34, getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDocument2(rc[0]) : null;
	}

	public IHTMLElementCollection getElementsByName(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(45, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLElement getElementById(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(46, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLElement(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLElementCollection getElementsByTagName(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(47, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLElementCollection(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}
}
