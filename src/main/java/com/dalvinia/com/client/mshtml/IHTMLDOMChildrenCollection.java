/*
 * Wraps a COM collection pointer with a length getter and an indexed lookup. Each is reached by a
 * fixed vtable slot, and CoreOlePlugin.expectSuccess checks the status before the out value is
 * read. The static IID backs the two cast helpers.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMChildrenCollection extends IDispatch
{

	public IHTMLDOMChildrenCollection(int address)
	{
		super(address);
	}

	public int getLength() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), rc));
		return rc[0];
	}

	public IDispatch item(int index) throws ComException
	{
		int[] rc = new int[1];
		// The index goes to slot 9 unchanged, with no range check here, and slot 8 is skipped. The
		// item comes back as a plain IDispatch, which callers can try to narrow with a cast helper
		// such as IHTMLDOMNode.attemptCast.
		CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), index, rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public static final GUID IID_IHTMLDOMChildrenCollection = CoreOlePlugin.stringToGuid("{3050f5ab-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMChildrenCollection.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMChildrenCollection attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMChildrenCollection);
		return instance != 0 ? new IHTMLDOMChildrenCollection(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMChildrenCollection.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMChildrenCollection cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		// Unlike attemptCast, a failing QueryInterface status goes to expectSuccess rather than
		// giving null.
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMChildrenCollection, rc));
		return rc[0] != 0 ? new IHTMLDOMChildrenCollection(rc[0]) : null;
	}
}
