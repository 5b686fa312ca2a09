/*
 * Wraps a native COM pointer to the second HTML element interface and exposes selected entries of
 * its vtable as Java methods. Each method calls COM.VtblCall with a fixed slot index on the
 * wrapped address. Methods that produce a value pass a one-element int array as the out parameter,
 * hand the HRESULT to CoreOlePlugin.expectSuccess, and then turn the out value into a String,
 * boolean, int or new wrapper. The rest return the raw HRESULT without throwing. String arguments
 * become BSTRs through OleTools.toBSTR, and both those and returned BSTRs are freed with
 * SysFreeString in finally blocks.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLElement2 extends IDispatch {
	/**
	 * No QueryInterface happens here, so the address must already point at this interface, because
	 * every slot index below is read from its vtable.
	 */
	public IHTMLElement2(int pAddress) {
	    super(pAddress);
	}

	// mshtml.dll Stuff
	
	public static final GUID IID_IHTMLElement2= CoreOlePlugin.stringToGuid("{3050f434-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * Leaves the interface query to OleTools.attemptCast and maps a zero pointer to null, so
	 * callers never get a wrapper around a null pointer.
	 */
	public static IHTMLElement2 attemptCast(IUnknown iface) throws ComException {
		int ptr = OleTools.attemptCast(iface, IID_IHTMLElement2);
        return(ptr == 0) ? null : new IHTMLElement2(ptr);
    }

	/**
	 * A null iface gives null with no native call. The HRESULT goes to expectSuccess before the
	 * out pointer is read, and a zero out pointer still gives null. The wrapper holds the
	 * reference that QueryInterface handed out.
	 */
	public static IHTMLElement2 cast(IUnknown iface) throws ComException{
		if (iface == null) 
			return(null);
		int[] ptrOut = new int[1];
		int hResult = iface.QueryInterface(IID_IHTMLElement2, ptrOut);
		CoreOlePlugin.expectSuccess(hResult);
		return(ptrOut[0] == 0) ? null : new IHTMLElement2(ptrOut[0]);
	}
	
	public String getScopeName() throws ComException {
        // ret[0] starts at 0, so if the call fails before writing it, the finally block frees a
        // null BSTR, which SysFreeString ignores.
        int[] ret = new int[1];
        try {
            int hResult = COM.VtblCall(7 , this.getAddress(), ret);    // slot is GetScopeName of IHTMLElement2
            CoreOlePlugin.expectSuccess(hResult);
            return OleTools.fromBSTR(ret[0]);
        }
        finally {
            // Frees the callee-allocated BSTR after fromBSTR has built the Java String; this also
            // runs when expectSuccess throws.
            COM.SysFreeString(ret[0]);
        }			
	}
	
	/**
	 * Returns the raw HRESULT and throws nothing on failure, so callers must test the value
	 * themselves.
	 */
	public int releaseCapture() {
		return COM.VtblCall(9, getAddress());
	}

	public String componentFromPoint(int x, int y) throws ComException {
	    int[] ret = new int[1];
	    try {
	        // x and y go to the native call as two separate int arguments ahead of the out
	        // pointer.
	        int hResult = COM.VtblCall(12, getAddress(), x, y, ret);
	        CoreOlePlugin.expectSuccess(hResult);
	        return OleTools.fromBSTR(ret[0]);
	    }
	    finally {
	        COM.SysFreeString(ret[0]);
	    }
	}
	
	public IHTMLCurrentStyle getCurrentStyle() throws ComException {
		int[] ret = new int[1];
		// Under COM out-parameter rules the returned pointer carries a reference the caller owns.
		// A zero pointer yields null instead of a wrapper.
		int hResult = COM.VtblCall(40, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IHTMLCurrentStyle(ret[0]) : null;
	}
	
	public IHTMLRectCollection getClientRects()throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(43, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IHTMLRectCollection(ret[0]) : null;
	}
	
	public IHTMLRect getBoundingClientRect()throws ComException{
		int[] ret = new int[1];
		int hResult = COM.VtblCall(44, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IHTMLRect(ret[0]) : null;
	}

	public boolean removeExpression(String pszBSTR) throws ComException {
	    int[] ret = new int[1];
	    // The BSTR is allocated before the try block, so the finally block only frees a string
	    // that was actually created.
	    int bstr = OleTools.toBSTR(pszBSTR);
	    try {
	        int hResult = COM.VtblCall(47, getAddress(), bstr, ret);
	        CoreOlePlugin.expectSuccess(hResult);
	        // ret holds a VARIANT_BOOL, where true is -1, so the test is != 0 rather than == 1.
	        return ret[0] != 0;
	    }
	    finally {
	        COM.SysFreeString(bstr);
	    }
	}
	
	public int focus() {
		return COM.VtblCall(50, getAddress());
	}

	public int setAccessKey(String pszBSTR) {
	    int bstr = OleTools.toBSTR(pszBSTR);
	    try {
	        return COM.VtblCall(51, getAddress(), bstr);
	    }
	    finally {
	        COM.SysFreeString(bstr);
	    }
	}
	
	public String getAccessKey() throws ComException {
	    int[] ret = new int[1];
	    try {
	        int hResult = COM.VtblCall(52, getAddress(), ret);
	        CoreOlePlugin.expectSuccess(hResult);
	        return OleTools.fromBSTR(ret[0]);
	    }
	    finally {
	        COM.SysFreeString(ret[0]);
	    }
	}

	public int blur() {
		return COM.VtblCall(59, getAddress());
	}

	/**
	 * A null filter is sent as a null pointer (0) rather than failing in Java; how the element
	 * reacts is left to the native side.
	 */
	public int addFilter(IUnknown pUnk) {
	    return COM.VtblCall(60, getAddress(), (pUnk != null) ? pUnk.getAddress() : 0);
    }


	public int removeFilter(IUnknown pUnk) {
		return COM.VtblCall(61, getAddress(), (pUnk != null) ? pUnk.getAddress() : 0);
	}

	
	/**
	 * Returns the number the native call wrote, with no unit conversion here.
	 */
	public int getClientHeight() throws ComException {
		int[] ret = new int[1];
    	int hResult = COM.VtblCall(62, getAddress(), ret);
    	CoreOlePlugin.expectSuccess(hResult);
    	return ret[0];
	}
	
	public int getClientWidth() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(63, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0];
	}

	
	public int getClientTop() throws ComException {
        int[] ret = new int[1];
        int hResult = COM.VtblCall(64, getAddress(), ret);
        CoreOlePlugin.expectSuccess(hResult);
        return ret[0];
	}
	
	public int getClientLeft() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(65, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0];
	}

    public int detachEvent(String eventName, IDispatch pDisp) {
        int bstrEvent = OleTools.toBSTR(eventName);
        try {
            // pDisp is passed only by address, so the caller keeps its own reference. The
            // event-name BSTR is freed after the call returns, whatever the result.
            return OleTools.VtblCall(67, getAddress(), bstrEvent, pDisp != null ? pDisp.getAddress()
                    : 0);
        }
        finally {
            COM.SysFreeString(bstrEvent);
        }
    }
    
  
	public int setDir(String pszBSTR) {
	    int bstr = OleTools.toBSTR(pszBSTR);
	    try {
	        return COM.VtblCall(77, getAddress(), bstr);
	    }
	    finally {
	        COM.SysFreeString(bstr);
	    }
	}

	public String getDir() throws ComException {
        int[] ret = new int[1];
        try {
            int hResult = COM.VtblCall(78, getAddress(), ret);
            CoreOlePlugin.expectSuccess(hResult);
            return OleTools.fromBSTR(ret[0]);
        }
        finally {
            COM.SysFreeString(ret[0]);
        }
	}
	
	public IDispatch createControlRange() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(79, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		// The control range comes back as a plain IDispatch; any cast to a more specific wrapper
		// is left to the caller.
		return ret[0] != 0 ? new IDispatch(ret[0]) : null;
	}

	public int getScrollHeight() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(80, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0];
	}

	public int getScrollWidth() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(81, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0];
	}

	/**
	 * v is written as is and only the HRESULT comes back; call getScrollTop afterwards to see the
	 * value the element holds.
	 */
	public int setScrollTop(int v) {
		return COM.VtblCall(82, getAddress(), v);
	}

	
	public int getScrollTop() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(83, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0];
	}
	
	public int setScrollLeft(int v) {
		return COM.VtblCall(84, getAddress(), v);
	}
	
	public int getScrollLeft() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(85, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0];
	}
	
	public int clearAttributes() {
		return COM.VtblCall(86, getAddress());
	}
	
	public int mergeAttributes(IHTMLElement mergeThis) {
		// A null mergeThis is passed as a null pointer, in the same way as the filter methods.
		return COM.VtblCall(87, getAddress(), (mergeThis != null) ? mergeThis.getAddress() : 0);
	}
	
	  public String getAdjacentText(String pszBSTR) throws ComException {
	        int[] ret = new int[1];
	        try {
	            // With two nested finally blocks, each BSTR gets its own cleanup. The inner block
	            // frees the input string right after the call and the outer one frees the returned
	            // string. If toBSTR throws, the outer block still runs on a ret[0] of 0.
	            int bstr = OleTools.toBSTR(pszBSTR);
	            try {
	                int hResult = COM.VtblCall(92, getAddress(), bstr, ret);
	                CoreOlePlugin.expectSuccess(hResult);
	                return OleTools.fromBSTR(ret[0]);
	            }
	            finally {
	                COM.SysFreeString(bstr);
	            }
	        }
	        finally {
	            COM.SysFreeString(ret[0]);
	        }
	    }

	
	public boolean getCanHaveChildren() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(94, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0;
	}
	
	public boolean removeBehavior(int cookie) throws ComException {
		int[] ret = new int[1];
		// cookie is forwarded unchanged as an int argument, and the out VARIANT_BOOL becomes the
		// boolean result.
		int hResult = COM.VtblCall(96, getAddress(), cookie, ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0;
	}
	
	public IHTMLStyle getRuntimeStyle() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(97, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IHTMLStyle(ret[0]) : null;
	}

	/**
	 * @return IDispatch - elementCollection
	 * @throws ComException
	 */
	public IDispatch getBehaviorUrns() throws ComException {
		int[] ret = new int[1];
		int hResult = COM.VtblCall(98, getAddress(), ret);
		CoreOlePlugin.expectSuccess(hResult);
		return ret[0] != 0 ? new IDispatch(ret[0]) : null;
	}

	public int setTagUrn(String pszBSTR) {
        int bstr = OleTools.toBSTR(pszBSTR);
        try {
            return COM.VtblCall(99, getAddress(), bstr);
        }
        finally {
            COM.SysFreeString(bstr);
        }
	}

	public String getTagUrn() throws ComException {
        int[] ret = new int[1];
        try {
            int hResult = COM.VtblCall(100, getAddress(), ret);
            CoreOlePlugin.expectSuccess(hResult);
            return OleTools.fromBSTR(ret[0]);
        }
        finally {
            COM.SysFreeString(ret[0]);
        }
	}

	/**
	 * @param tagName
	 * @return IHTMLElementCollection
	 * @throws ComException
	 */
	public IHTMLElementCollection getElementsByTagName(String tagName) throws ComException{
		int[] ret = new int[1];
		// Only the tag-name BSTR is freed here; the returned collection pointer passes to the new
		// wrapper together with its reference.
		int bstr = OleTools.toBSTR(tagName);
		try
		{
			int hResult = COM.VtblCall(104, getAddress(), bstr, ret);
			CoreOlePlugin.expectSuccess(hResult);
			return ret[0] != 0 ? new IHTMLElementCollection(ret[0]) : null;
		}
		finally {
			COM.SysFreeString(bstr);
		}
	}

}
