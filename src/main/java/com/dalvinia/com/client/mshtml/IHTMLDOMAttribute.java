/*
 * Wraps a COM interface pointer and exposes two of its vtable methods, which read a name string
 * and a flag, plus two ways to get the wrapper from another interface pointer. Each getter calls a
 * fixed vtable slot through COM.VtblCall with an int[1] out slot, passes the returned status to
 * CoreOlePlugin.expectSuccess, and only then reads the out value.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMAttribute extends IDispatch
{

	public IHTMLDOMAttribute(int address)
	{
		super(address);
	}

	public String getNodeName() throws ComException
	{
		int[] rc = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		}
		finally
		{
			// Freeing in finally releases the string even when expectSuccess or fromBSTR throws.
			// rc[0] starts at 0, and SysFreeString of a null pointer does nothing.
			COM.SysFreeString(rc[0]);
		}
	}

	public boolean getSpecified() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), rc));
		return rc[0] != 0;
	}

	public static final GUID IID_IHTMLDOMAttribute = CoreOlePlugin.stringToGuid("{3050f4b0-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMAttribute.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMAttribute attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMAttribute);
		return instance != 0 ? new IHTMLDOMAttribute(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMAttribute.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMAttribute cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMAttribute, rc));
		return rc[0] != 0 ? new IHTMLDOMAttribute(rc[0]) : null;
	}
}
