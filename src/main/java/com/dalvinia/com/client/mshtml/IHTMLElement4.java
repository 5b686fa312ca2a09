/*
 * Wraps a native pointer to the fourth HTML element interface and covers normalize and the
 * attribute-node get, set and remove calls. The attribute methods pass either a BSTR name or
 * another wrapper's address. Each wraps the returned attribute pointer in a new IHTMLDOMAttribute,
 * or returns null when the native side writes 0. HRESULTs from the attribute calls go through
 * CoreOlePlugin.expectSuccess, while normalize returns its HRESULT directly.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLElement4 extends IDispatch {
	public IHTMLElement4(int pAddress) {
	    super(pAddress);
	}

	// mshtml.dll Stuff
	
	public static final GUID IID_IHTMLElement4 = CoreOlePlugin.stringToGuid("{3050f80f-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLElement4 attemptCast(IUnknown iface) throws ComException {
		int ptr = OleTools.attemptCast(iface, IID_IHTMLElement4);
        return(ptr == 0) ? null : new IHTMLElement4(ptr);
    }

	public static IHTMLElement4 cast(IUnknown iface) throws ComException{
		if (iface == null) 
			return(null);
		int[] ptrOut = new int[1];
		int hResult = iface.QueryInterface(IID_IHTMLElement4, ptrOut);
		CoreOlePlugin.expectSuccess(hResult);
		return(ptrOut[0] == 0) ? null : new IHTMLElement4(ptrOut[0]);
	}

	public int normalize() {
		return COM.VtblCall(9, getAddress());
	}

	public IHTMLDOMAttribute getAttributeNode(String name) throws ComException {
        int[] ret = new int[1];
        // The name BSTR is created before the try block and freed in finally, even when
        // expectSuccess throws.
        int bstr = OleTools.toBSTR(name);
        try {
            int hResult = COM.VtblCall(10, getAddress(), bstr, ret);
            CoreOlePlugin.expectSuccess(hResult);
            return ret[0] != 0 ? new IHTMLDOMAttribute(ret[0]) : null;
        }
        finally {
            COM.SysFreeString(bstr);
        }
	}

	public IHTMLDOMAttribute setAttributeNode(IHTMLDOMAttribute domAttr) throws ComException{
		int [] ret = new int[1];
		// A null domAttr is sent as a null pointer. The result is a new wrapper holding the
		// reference the call handed out, separate from the argument's wrapper.
		int hResult = COM.VtblCall(11, getAddress(), (domAttr != null) ? domAttr.getAddress() : 0, ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IHTMLDOMAttribute(ret[0]) : null;
	}

	
	public IHTMLDOMAttribute removeAttributeNode(IHTMLDOMAttribute domAttr) throws ComException {
		int [] ret = new int[1];
		// Same pattern as setAttributeNode: null becomes a 0 pointer, and a 0 result becomes null.
		int hResult = COM.VtblCall(12, getAddress(), (domAttr != null) ? domAttr.getAddress() : 0, ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IHTMLDOMAttribute(ret[0]) : null;
	}

}
