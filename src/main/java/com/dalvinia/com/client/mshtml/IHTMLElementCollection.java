/*
 * Wraps a native element collection pointer and exposes its string form, a length getter and
 * setter, and the IID-based cast helpers. The getters pass a one-element array as the out
 * parameter, check the HRESULT with CoreOlePlugin.expectSuccess and then return the value.
 * setLength returns its HRESULT unchecked.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLElementCollection extends IDispatch{

	public IHTMLElementCollection(int nPtr) {
		super(nPtr);
	}

	/**
	 * Because it is spelled differently from Object.toString, this method does not override it, so
	 * printing the wrapper never triggers a native call.
	 */
	public String TOSTRING() throws ComException{
		int[] ret = new int[1];
		try
		{
			int hResult = COM.VtblCall(7, this.getAddress(), ret);
			CoreOlePlugin.expectSuccess(hResult);
			return OleTools.fromBSTR(ret[0]);
		}
		finally{
			// Frees the returned BSTR after conversion; a 0 left by a failed call is ignored by
			// SysFreeString.
			COM.SysFreeString(ret[0]);
		}
	}
	
	public int setLength(int lengthIn)
	{
		// The new length is passed as a plain int, and the raw HRESULT is returned for the caller
		// to check.
		return COM.VtblCall(8, this.getAddress(), lengthIn);
	}
	
	public int getLength() throws ComException{
		int[] retLength = new int[1];
		int hResult = COM.VtblCall(9, this.getAddress(), retLength);
		CoreOlePlugin.expectSuccess(hResult);
		return retLength[0];
	}
	
	/**
	 * Although it is declared after the instance methods, static initialisation sets it before any
	 * cast helper can run.
	 */
	public static final GUID IID_IHTMLElementCollection= CoreOlePlugin.stringToGuid("{3050f21f-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLElementCollection attemptCast(IUnknown iface) throws ComException {
		int ptr = OleTools.attemptCast(iface, IID_IHTMLElementCollection);
        return(ptr == 0) ? null : new IHTMLElementCollection(ptr);
    }

	public static IHTMLElementCollection cast(IUnknown iface) throws ComException{
		if (iface == null) 
			return(null);
		int[] ptrOut = new int[1];
		int hResult = iface.QueryInterface(IID_IHTMLElementCollection, ptrOut);
		CoreOlePlugin.expectSuccess(hResult);
		return(ptrOut[0] == 0) ? null : new IHTMLElementCollection(ptrOut[0]);
	}

}
