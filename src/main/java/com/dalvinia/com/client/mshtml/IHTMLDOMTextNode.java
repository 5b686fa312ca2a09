/*
 * Wraps a native DOM text-node interface pointer and reads and writes its text through vtable
 * calls. Strings cross the boundary as BSTRs. Strings sent in are allocated with toBSTR and freed
 * after the call. Strings received are copied with fromBSTR and then freed. Both frees sit in
 * finally blocks, so the memory is released even when the call or the check throws.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMTextNode extends IDispatch
{
	public IHTMLDOMTextNode(int address)
	{
		super(address);
	}

	/**
	 * The BSTR belongs to this method, not the callee, so it is freed right after the call. The
	 * HRESULT is returned unchecked.
	 */
	public int setData(String data)
	{
		int ptrData = OleTools.toBSTR(data);
		try
		{
			return COM.VtblCall(7, getAddress(), ptrData);
		}
		finally
		{
			COM.SysFreeString(ptrData);
		}
	}

	public String getData() throws ComException
	{
		int[] result = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), result));
			return OleTools.fromBSTR(result[0]);
		}
		finally
		{
			COM.SysFreeString(result[0]);
		}
	}

	public String TOSTRING() throws ComException
	{
		int[] result = new int[1];
		try
		{
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), result));
			return OleTools.fromBSTR(result[0]);
		}
		finally
		{
			COM.SysFreeString(result[0]);
		}
	}

	public int getLength() throws ComException
	{
		int[] pNumber = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), pNumber));
		return pNumber[0];
	}

	/**
	 * div goes to the native call unchanged. The new node comes back as a generic IHTMLDOMNode
	 * wrapper, or as null for a zero pointer.
	 */
	public IHTMLDOMNode splitText(int div) throws ComException
	{
		int[] dom = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), div, dom));
		return (dom[0] != 0) ? new IHTMLDOMNode(dom[0]) : null;
	}

	public static final GUID IID_IHTMLDOMTextNode = CoreOlePlugin.stringToGuid("{3050f4b1-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLDOMTextNode attemptCast(IUnknown unknown) throws ComException
	{
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLDOMTextNode);
		return (ptr != 0) ? new IHTMLDOMTextNode(ptr) : null;
	}
	
	public static IHTMLDOMTextNode cast(IUnknown unknown) throws ComException
	{
		if (unknown == null)
			return null;
		int[] pptrQueriedInterface = new int[1];
		int hr = unknown.QueryInterface(IID_IHTMLDOMTextNode, pptrQueriedInterface);
		CoreOlePlugin.expectSuccess(hr);
		return (pptrQueriedInterface[0] != 0) ? new IHTMLDOMTextNode(pptrQueriedInterface[0]) : null;
	}
}
