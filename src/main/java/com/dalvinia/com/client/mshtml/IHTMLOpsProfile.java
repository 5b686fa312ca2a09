package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps an IHTMLOpsProfile pointer. Only slots 8, 10, 12 and 15 are called, and unwrapped members
 * still occupy the slots in between.
 */
public class IHTMLOpsProfile extends IDispatch {

	public IHTMLOpsProfile(int pUnknown) {
		super(pUnknown);
	}

	/**
	 * Reserved for future use.
	 * 
	 * @UnmanagedMethod clearRequest
	 * @UnmanagedInterface IHTMLOpsProfile
	 */
	public int clearRequest() {
		// The HRESULT is returned unchecked.
		return COM.VtblCall(8, this.getAddress());
	}

	/**
	 * Retrieves the value for a property in the request or response entity
	 * headers.
	 * 
	 * @param bstrHeader
	 * 
	 * @UnmanagedMethod getAttribute
	 * @UnmanagedInterface IHTMLOpsProfile
	 */
	public String getAttribute(String bstrHeader) throws ComException {
		// The output BSTR is freed by the outer finally, which runs last. It stays 0, so nothing
		// is freed, when toBSTR or the call fails first.
		int[] rc = { 0 };
		try {
			// Allocated inside the outer try so that a failure here still reaches the outer free
			// of rc[0].
			int bstr = OleTools.toBSTR(bstrHeader);
			try {
				CoreOlePlugin.expectSuccess(COM.VtblCall(10, this.getAddress(), bstr, rc));
				return OleTools.fromBSTR(rc[0]);
			} finally {
				// The input BSTR is released before the output one, and the returned String has
				// already been built.
				COM.SysFreeString(bstr);
			}		
		} finally {
			COM.SysFreeString(rc[0]);
		}
	}

	/**
	 * Writes the request to a cache file in preparation for retrieving the
	 * response from the cache.
	 * 
	 * @UnmanagedMethod commitChanges
	 * @UnmanagedInterface IHTMLOpsProfile
	 */
	public boolean commitChanges() throws ComException {
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(12, this.getAddress(), rc));
		// Any nonzero result counts as true, which covers VARIANT_TRUE being -1.
		return rc[0] != 0;
	}

	/**
	 * Reserved for future use.
	 * 
	 * @UnmanagedMethod doWriteRequest
	 * @UnmanagedInterface IHTMLOpsProfile
	 */
	public boolean doWriteRequest() throws ComException {
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(15, this.getAddress(), rc));
		return rc[0] != 0;
	}

	public final static GUID IID_IHTMLOpsProfile = CoreOlePlugin.stringToGuid("{3050f401-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLOpsProfile attemptCast(IUnknown unknown) throws ComException {
		// A zero pointer becomes null.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLOpsProfile);
		return pUnknown != 0 ? new IHTMLOpsProfile(pUnknown) : null;
	}
	
	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLOpsProfile cast(IUnknown unknown) throws ComException {

		// A null input yields null.
		if(unknown == null) {
			return null;
		}
		
		final int[] ret = new int[1];	// for OUT values
		// A failing QueryInterface HRESULT goes to expectSuccess instead of returning null.
		CoreOlePlugin.expectSuccess( unknown.QueryInterface(IID_IHTMLOpsProfile, ret) );

		return ret[0] != 0 ? new IHTMLOpsProfile(ret[0]) : null;
	}
}
