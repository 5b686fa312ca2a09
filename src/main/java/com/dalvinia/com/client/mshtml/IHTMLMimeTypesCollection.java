package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps an IHTMLMimeTypesCollection pointer and exposes only the count at slot 7, the first slot
 * after IDispatch.
 */
public class IHTMLMimeTypesCollection extends IDispatch {

	public IHTMLMimeTypesCollection(int pUnknown) {
		super(pUnknown);
	}

	/**
	 * Retrieves the number of mimeTypes in the collection.
	 * 
	 * @return a Number that specifies a count of the number of objects in the
	 *         collection.
	 * 
	 * @VsProperty length
	 * @UnmanagedProperty get_length
	 * @UnmanagedInterface IHTMLMimeTypesCollection
	 */
	public int getLength() throws ComException {
		// Stays 0 if the call writes nothing, and expectSuccess checks the HRESULT first.
		int[] rc = { 0 };
		CoreOlePlugin.expectSuccess(COM.VtblCall(7, this.getAddress(), rc));
		return rc[0];
	}

	/**
	 * Parsed once, at class initialization.
	 */
	public final static GUID IID_IHTMLMimeTypesCollection = CoreOlePlugin.stringToGuid("{3050f3fc-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLMimeTypesCollection attemptCast(IUnknown unknown) throws ComException {
		// A zero pointer becomes null instead of a wrapper around address 0.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLMimeTypesCollection);
		return pUnknown != 0 ? new IHTMLMimeTypesCollection(pUnknown) : null;
	}

	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLMimeTypesCollection cast(IUnknown unknown) throws ComException {

		// A null input yields null with no COM call.
		if (unknown == null) {
			return null;
		}

		final int[] ret = new int[1]; // for OUT values
		// A failing QueryInterface HRESULT is handed to expectSuccess.
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLMimeTypesCollection, ret));

		return ret[0] != 0 ? new IHTMLMimeTypesCollection(ret[0]) : null;
	}
}
