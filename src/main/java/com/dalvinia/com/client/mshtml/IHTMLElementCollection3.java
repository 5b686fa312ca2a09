/*
 * Wraps a native pointer to the third element-collection interface and adds a namedItem lookup to
 * the usual IID-based cast helpers. namedItem converts the name to a BSTR, calls the native slot
 * with it and an out pointer, and checks the HRESULT with CoreOlePlugin.expectSuccess. It returns
 * the result as a generic IDispatch, or null if none was written.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLElementCollection3 extends IDispatch{

	public IHTMLElementCollection3(int nPtr) {
		super(nPtr);
	}

	
	public static final GUID IID_IHTMLElementCollection3 = CoreOlePlugin.stringToGuid("{3050f835-98b5-11cf-bb82-00aa00bdce0b}");

	
	public static IHTMLElementCollection3 attemptCast(IUnknown iface) throws ComException {
		int ptr = OleTools.attemptCast(iface, IID_IHTMLElementCollection3);
        return(ptr == 0) ? null : new IHTMLElementCollection3(ptr);
    }

	public static IHTMLElementCollection3 cast(IUnknown iface) throws ComException{
		if (iface == null) 
			return(null);
		int[] ptrOut = new int[1];
		int hResult = iface.QueryInterface(IID_IHTMLElementCollection3, ptrOut);
		CoreOlePlugin.expectSuccess(hResult);
		return(ptrOut[0] == 0) ? null : new IHTMLElementCollection3(ptrOut[0]);
	}


	public IDispatch namedItem(String pszBSTR) throws ComException
	{
	    int[] ret = new int[1];
	    int bstr = OleTools.toBSTR(pszBSTR);
	    try {
	        int hResult = COM.VtblCall(7, getAddress(), bstr, ret);
	        CoreOlePlugin.expectSuccess(hResult);
	        // The result is returned as a generic IDispatch; callers that need a specific
	        // interface pass it to a cast or attemptCast helper.
	        return ret[0] != 0 ? new IDispatch(ret[0]) : null;
	    }
	    finally {
	        // Only the name BSTR is freed here; the returned object keeps the reference the call
	        // handed out.
	        COM.SysFreeString(bstr);
	    }
	}

}
