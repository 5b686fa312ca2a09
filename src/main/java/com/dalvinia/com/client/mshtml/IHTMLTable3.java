/*
 * Wraps a third MSHTML table interface that carries only the summary string, reached from any
 * IUnknown through cast or attemptCast with IID_IHTMLTable3.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLTable3 extends IDispatch {

	public IHTMLTable3(int address) {
		super(address);
	}

	public int setSummary(String summary) {
		// setSummary owns the BSTR it allocates and frees it after the call, returning the HRESULT
		// unchecked.
		int bstr = OleTools.toBSTR(summary);
		try {
			return COM.VtblCall(7, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getSummary() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			// The returned BSTR belongs to the caller and is freed once copied. On failure ptr[0]
			// is still 0, and freeing it does nothing.
			COM.SysFreeString(ptr[0]);
		}
	}

	public static final GUID IID_IHTMLTable3 = CoreOlePlugin.stringToGuid("{3050f829-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLTable3 attemptCast(IUnknown unknown) throws ComException {
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLTable3);
		return ptr != 0 ? new IHTMLTable3(ptr) : null;
	}

	public static IHTMLTable3 cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLTable3, ptr));
		return ptr[0] != 0 ? new IHTMLTable3(ptr[0]) : null;
	}
}
