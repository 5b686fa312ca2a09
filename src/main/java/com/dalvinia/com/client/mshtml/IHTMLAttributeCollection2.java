package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLAttributeCollection2 interface pointer. Each method calls a fixed vtable slot, so slot numbers
 * must follow the interface layout exactly: slots 0 to 6 belong to IUnknown and IDispatch.
 */
public class IHTMLAttributeCollection2 extends IDispatch
{
	public IHTMLAttributeCollection2(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLAttributeCollection2 = CoreOlePlugin.stringToGuid("{3050f80a-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * @return the cast object if supported, else null
	 */
	public static IHTMLAttributeCollection2 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLAttributeCollection2);
		return instance != 0 ? new IHTMLAttributeCollection2(instance) : null;
	}

	/**
	 * A null input gives null; a failed QueryInterface throws.
	 */
	public static IHTMLAttributeCollection2 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLAttributeCollection2, rc));
		return rc[0] != 0 ? new IHTMLAttributeCollection2(rc[0]) : null;
	}

	public IHTMLDOMAttribute getNamedItem(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLDOMAttribute(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	public IHTMLDOMAttribute removeNamedItem(String v) throws ComException
	{
		int[] rc = new int[1];
		int bstr = OleTools.toBSTR(v);
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), bstr, rc));
			return rc[0] != 0 ? new IHTMLDOMAttribute(rc[0]) : null;
		}
		finally
		{
			COM.SysFreeString(bstr);
		}
	}

	/**
	 * @return the attribute replaced by newretNode, or null
	 */
	public IHTMLDOMAttribute setNamedItem(IHTMLDOMAttribute ppNode) throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), ppNode == null ? 0 : ppNode.getAddress(), rc));
		return rc[0] != 0 ? new IHTMLDOMAttribute(rc[0]) : null;
	}
}
