/*
 * Wraps a native HTML document interface pointer. It has no methods of its own beyond the
 * constructor and two cast helpers, which obtain the interface from any IUnknown through its
 * interface ID.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDocument extends IDispatch
{
	public IHTMLDocument(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLDocument = CoreOlePlugin.stringToGuid("{626FC520-A41E-11cf-A731-00A0C9082637}");

	/**
	 * A zero pointer from OleTools.attemptCast becomes null. cast instead checks the
	 * QueryInterface HRESULT with expectSuccess.
	 */
	public static IHTMLDocument attemptCast(IUnknown unknown) throws ComException
	{
		int address = OleTools.attemptCast(unknown, IID_IHTMLDocument);
		return (address != 0) ? new IHTMLDocument(address) : null;
	}
	
	public static IHTMLDocument cast(IUnknown unknown) throws ComException
	{
		if (unknown == null)
			return null;
		int[] pptrQueriedInterface = new int[1];
		int hr = unknown.QueryInterface(IID_IHTMLDocument, pptrQueriedInterface);
		CoreOlePlugin.expectSuccess(hr);
		return (pptrQueriedInterface[0] != 0) ? new IHTMLDocument(pptrQueriedInterface[0]) : null;
	}
}
