package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps an IHTMLPluginsCollection pointer and exposes only the count at slot 7, the first slot
 * after IDispatch.
 */
public class IHTMLPluginsCollection extends IDispatch {

	public IHTMLPluginsCollection(int pUnknown) {
		super(pUnknown);
	}

	
	/**
	 * Retrieves the number of plugins in the collection.
	 * 
	 * @return a Number that specifies a count of the number of objects in the
	 *         collection.
	 * 
	 * @VsProperty length
	 * @UnmanagedProperty get_length
	 * @UnmanagedInterface IHTMLPluginsCollection
	 */
	public int getLength() throws ComException {
		// Stays 0 if nothing is written. The HRESULT is checked before the count is returned.
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, this.getAddress(), rc));
		return rc[0];
	}

	
	/**
	 * Parsed once, at class initialization.
	 */
	public final static GUID IID_IHTMLPluginsCollection = CoreOlePlugin.stringToGuid("{3050f3fd-98b5-11cf-bb82-00aa00bdce0b}");
	
	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLPluginsCollection attemptCast(IUnknown unknown) throws ComException {
		// A zero pointer becomes null.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLPluginsCollection);
		return pUnknown != 0 ? new IHTMLPluginsCollection(pUnknown) : null;
	}
	
	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLPluginsCollection cast(IUnknown unknown) throws ComException {

		// A null input yields null with no COM call.
		if(unknown == null) {
			return null;
		}
		
		final int[] ret = new int[1];	// for OUT values
		// A failing QueryInterface HRESULT is handed to expectSuccess instead of becoming null.
		CoreOlePlugin.expectSuccess( unknown.QueryInterface(IID_IHTMLPluginsCollection, ret) );

		return ret[0] != 0 ? new IHTMLPluginsCollection(ret[0]) : null;
	}
}
