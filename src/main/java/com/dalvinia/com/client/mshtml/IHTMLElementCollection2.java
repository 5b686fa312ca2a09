/*
 * Wraps a native pointer to the second element-collection interface. It offers only construction
 * and the two IID-based cast helpers and makes no vtable calls of its own. cast asks the given
 * object for this interface through QueryInterface and checks the HRESULT, while attemptCast
 * leaves the query to OleTools.attemptCast. Both return null instead of a wrapper around a zero
 * pointer.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLElementCollection2 extends IDispatch
{

	public IHTMLElementCollection2(int nPtr) {
		super(nPtr);
	}

	public static final GUID IID_IHTMLElementCollection2 = CoreOlePlugin.stringToGuid("{3050f5ee-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLElementCollection2 attemptCast(IUnknown iface) throws ComException {
		int ptr = OleTools.attemptCast(iface, IID_IHTMLElementCollection2);
        return(ptr == 0) ? null : new IHTMLElementCollection2(ptr);
    }

	public static IHTMLElementCollection2 cast(IUnknown iface) throws ComException{
		if (iface == null) 
			return(null);
		int[] ptrOut = new int[1];
		int hResult = iface.QueryInterface(IID_IHTMLElementCollection2, ptrOut);
		CoreOlePlugin.expectSuccess(hResult);
		return(ptrOut[0] == 0) ? null : new IHTMLElementCollection2(ptrOut[0]);
	}
	
	

}
