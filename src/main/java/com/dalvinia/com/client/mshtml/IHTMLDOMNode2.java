/*
 * Wraps a COM pointer for a second node interface and wraps one method, which reads the owner
 * document from vtable slot 7. It checks the status with CoreOlePlugin.expectSuccess and returns
 * the pointer as a plain IDispatch, or null when it is zero. The static IID backs the two cast
 * helpers.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLDOMNode2 extends IDispatch
{

	public IHTMLDOMNode2(int address)
	{
		super(address);
	}

	public IDispatch getOwnerDocument() throws ComException
	{
		int[] rc = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), rc));
		return rc[0] != 0 ? new IDispatch(rc[0]) : null;
	}

	public static final GUID IID_IHTMLDOMNode2 = CoreOlePlugin.stringToGuid("{3050f80b-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMNode2.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMNode2 attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMNode2);
		return instance != 0 ? new IHTMLDOMNode2(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMNode2.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMNode2 cast(IUnknown obj) throws ComException
	{
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		// Unlike attemptCast, this path sends a failing QueryInterface status to expectSuccess
		// instead of returning null for an unsupported interface.
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMNode2, rc));
		return rc[0] != 0 ? new IHTMLDOMNode2(rc[0]) : null;
	}
}
