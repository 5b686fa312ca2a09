package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps an IHTMLOptionElementFactory pointer and offers only the cast helpers, with no vtable
 * calls of its own.
 */
public class IHTMLOptionElementFactory extends IDispatch {

	public IHTMLOptionElementFactory(int pUnknown) {
		super(pUnknown);
	}
	
	/**
	 * Parsed once, at class initialization.
	 */
	public final static GUID IID_IHTMLOptionElementFactory = CoreOlePlugin.stringToGuid("{3050f38c-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLOptionElementFactory attemptCast(IUnknown unknown) throws ComException {
		// A zero pointer becomes null instead of a wrapper around address 0.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLOptionElementFactory);
		return pUnknown != 0 ? new IHTMLOptionElementFactory(pUnknown) : null;
	}
	
	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLOptionElementFactory cast(IUnknown unknown) throws ComException {

		// A null input yields null without any COM call.
		if(unknown == null) {
			return null;
		}
		
		final int[] ret = new int[1];	// for OUT values
		// A failing QueryInterface HRESULT is passed to expectSuccess.
		CoreOlePlugin.expectSuccess( unknown.QueryInterface(IID_IHTMLOptionElementFactory, ret) );

		return ret[0] != 0 ? new IHTMLOptionElementFactory(ret[0]) : null;
	}
}
