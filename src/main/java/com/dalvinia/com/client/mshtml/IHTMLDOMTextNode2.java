/*
 * Wraps a native interface for editing a text node's data by offset and length. It follows the
 * same BSTR ownership as the other text-node wrapper: strings sent in are freed after the call,
 * and strings received are copied into Java and then freed.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMTextNode2 extends IDispatch
{
	public IHTMLDOMTextNode2(int address)
	{
		super(address);
	}

	/**
	 * start and length are passed on unchecked. The returned substring is freed in the finally
	 * block even if expectSuccess throws.
	 */
	public String substringData(int start, int length) throws ComException
	{
		int[] result = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), start, length, result));
			return OleTools.fromBSTR(result[0]);
		}
		finally
		{
			COM.SysFreeString(result[0]);
		}
	}

	public int appendData(String data)
	{
		int ptrData = OleTools.toBSTR(data);
		try
		{
			return COM.VtblCall(8, getAddress(), ptrData);
		}
		finally
		{
			COM.SysFreeString(ptrData);
		}
	}

	public int insertData(int start, String data)
	{
		int ptrData = OleTools.toBSTR(data);
		try
		{
			return COM.VtblCall(9, getAddress(), start, ptrData);
		}
		finally
		{
			COM.SysFreeString(ptrData);
		}
	}

	/**
	 * Like appendData and insertData, this returns the HRESULT unchecked, so the caller must
	 * detect an out-of-range start or length.
	 */
	public int deleteData(int start, int length)
	{
		return COM.VtblCall(10, getAddress(), start, length);
	}

	public static final GUID IID_IHTMLDOMTextNode2 = CoreOlePlugin.stringToGuid("{3050f809-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLDOMTextNode2 attemptCast(IUnknown unknown) throws ComException
	{
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLDOMTextNode2);
		return (ptr != 0) ? new IHTMLDOMTextNode2(ptr) : null;
	}
	
	/**
	 * Returns null only for a null argument or a zero out pointer.
	 */
	public static IHTMLDOMTextNode2 cast(IUnknown unknown) throws ComException
	{
		if (unknown == null)
			return null;
		int[] pptrQueriedInterface = new int[1];
		int hr = unknown.QueryInterface(IID_IHTMLDOMTextNode2, pptrQueriedInterface);
		CoreOlePlugin.expectSuccess(hr);
		return (pptrQueriedInterface[0] != 0) ? new IHTMLDOMTextNode2(pptrQueriedInterface[0]) : null;
	}
}
