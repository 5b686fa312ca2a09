package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Only the cast helpers are provided; no method of this interface is called through a vtable slot.
 */
public class IHTMLDOMImplementation extends IDispatch
{

	public IHTMLDOMImplementation(int address)
	{
		super(address);
	}

	public static final GUID IID_IHTMLDOMImplementation = CoreOlePlugin.stringToGuid("{3050f80d-98b5-11cf-bb82-00aa00bdce0b}"); //$NON-NLS-1$

	/**
	 * Attempt to cast an IUnknown to IHTMLDOMImplementation.
	 * 
	 * @return the cast object if supported, else null
	 */
	public static IHTMLDOMImplementation attemptCast(IUnknown obj) throws ComException
	{
		int instance = OleTools.attemptCast(obj, IID_IHTMLDOMImplementation);
		return instance != 0 ? new IHTMLDOMImplementation(instance) : null;
	}

	/**
	 * Cast an object to IHTMLDOMImplementation.
	 * 
	 * @return the instance
	 */
	public static IHTMLDOMImplementation cast(IUnknown obj) throws ComException
	{
		// A null obj yields null without calling COM.
		if (obj == null)
		{
			return null;
		}
		int[] rc = new int[1];
		// Unlike attemptCast, an unsupported interface is not mapped to null here; the
		// QueryInterface result goes through expectSuccess first.
		CoreOlePlugin.expectSuccess(obj.QueryInterface(IID_IHTMLDOMImplementation, rc));
		return rc[0] != 0 ? new IHTMLDOMImplementation(rc[0]) : null;
	}
}
