/*
 * Wraps a native pointer to the third HTML element interface and exposes a handful of its vtable
 * entries. These are flag getters that read a VARIANT_BOOL out value and return a Java boolean, a
 * content-editable string getter and setter, setActive and dragDrop. Value-returning calls check
 * their HRESULT through CoreOlePlugin.expectSuccess before reading the out value, while setActive
 * and setContentEditable return the raw HRESULT. The static cast and attemptCast helpers turn an
 * IUnknown into this wrapper by way of the IID.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLElement3 extends IDispatch {
	public IHTMLElement3(int pAddress) {
	    super(pAddress);
	}

	// mshtml.dll Stuff
	
	public static final GUID IID_IHTMLElement3 = CoreOlePlugin.stringToGuid("{3050f673-98b5-11cf-bb82-00aa00bdce0b}");

	

	/**
	 * Maps a zero pointer from OleTools.attemptCast to null instead of wrapping it.
	 */
	public static IHTMLElement3 attemptCast(IUnknown iface) throws ComException {
		int ptr = OleTools.attemptCast(iface, IID_IHTMLElement3);
        return(ptr == 0) ? null : new IHTMLElement3(ptr);
    }

	/**
	 * A null iface gives null with no call. Otherwise the QueryInterface HRESULT is checked before
	 * the out pointer is wrapped.
	 */
	public static IHTMLElement3 cast(IUnknown iface) throws ComException{
		if (iface == null) 
			return(null);
		int[] ptrOut = new int[1];
		int hResult = iface.QueryInterface(IID_IHTMLElement3, ptrOut);
		CoreOlePlugin.expectSuccess(hResult);
		return(ptrOut[0] == 0) ? null : new IHTMLElement3(ptrOut[0]);
	}
	
	public boolean getIsMultiLine() throws ComException{
		int [] result = new int[1];
		// result[0] is a VARIANT_BOOL, so any non-zero value, including -1 for true, maps to true.
		int hr = COM.VtblCall(8, getAddress(), result);
		CoreOlePlugin.expectSuccess(hr);
		return result[0] != 0;
	}
	
	public boolean getCanHaveHTML() throws ComException{
		int [] result = new int[1];
		int hr = COM.VtblCall(9, getAddress(), result);
		CoreOlePlugin.expectSuccess(hr);
		return result[0] != 0;
	}

	public int setActive(){
		// Returns the HRESULT unchecked; a failure is only visible in the returned value.
		return COM.VtblCall(18, getAddress());
	}

	public int setContentEditable(String falseStr) 
	{
	    // The string goes to the native call as a BSTR that is freed in finally whether or not the
	    // call succeeds. The HRESULT is returned, not checked.
	    int bstr = OleTools.toBSTR(falseStr);
	    try {
	        return COM.VtblCall(19, getAddress(), bstr);
	    }
	    finally {
	        COM.SysFreeString(bstr);
	    }
	}

	public String getContentEditable() throws ComException{
		int[] ret = new int[1];
        try {
            int hResult = COM.VtblCall(20, getAddress(), ret);
            CoreOlePlugin.expectSuccess(hResult);
            return OleTools.fromBSTR(ret[0]);
        }
        finally {
            // Frees the returned BSTR after conversion, and also when expectSuccess throws.
            COM.SysFreeString(ret[0]);
        }
	}
	
	public boolean getIsContentEditable() throws ComException{
		int[] ret = new int[1];
		int hResult = COM.VtblCall(21, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0;
	}
	
	
	public boolean getHideFocus() throws ComException{
		int[] ret = new int[1];
		int hResult = COM.VtblCall(23, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0;
	}

	public boolean getDisabled() throws ComException{
        int[] ret = new int[1];
        int hResult = COM.VtblCall(25, getAddress(), ret);
        CoreOlePlugin.expectSuccess(hResult);
        return ret[0] != 0;
	}

	public boolean getIsDisabled() throws ComException{
        int[] ret = new int[1];
        int hResult = COM.VtblCall(26, getAddress(), ret);
        CoreOlePlugin.expectSuccess(hResult);
        return ret[0] != 0;
	}
	
	public boolean dragDrop() throws ComException{
        int[] ret = new int[1];
        // dragDrop reports its outcome through an out VARIANT_BOOL, which is read only after the
        // HRESULT check.
        int hResult = COM.VtblCall(48, getAddress(), ret);
        CoreOlePlugin.expectSuccess(hResult);
        return ret[0] != 0;
	}


}
