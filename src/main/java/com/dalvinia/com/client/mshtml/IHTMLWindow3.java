/*
 * Wraps a COM pointer to a further window interface and calls a few of its vtable slots directly.
 * Getters check the HRESULT and read an int or a wrapper from a one-element out array, while
 * detachEvent and print return the raw HRESULT. The class extends plain IDispatch, so slot 7 is
 * the first method after the three IUnknown and four IDispatch slots.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLWindow3 extends IDispatch {
	public IHTMLWindow3(int address) { super(address); }
	/**
	 * The out value is returned as the int itself, with no null case; getScreenTop does the same.
	 */
	public int getScreenLeft() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(7/*get_screenLeft...*/, getAddress(), rc)); return rc[0]; }
	public int getScreenTop() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(8/*get_screenTop...*/, getAddress(), rc)); return rc[0]; }
	/**
	 * A null pDisp is passed as a zero pointer. This call goes through OleTools.VtblCall rather
	 * than COM.VtblCall, and the event BSTR is freed in finally.
	 */
	public int detachEvent(String event, IDispatch pDisp) { int eventBSTR = OleTools.toBSTR(event); try { return OleTools.VtblCall(10/*detachEvent...*/, getAddress(), eventBSTR, (pDisp != null) ? pDisp.getAddress() : 0); } finally { COM.SysFreeString(eventBSTR); } }
	public int print() { return COM.VtblCall(13/*print...*/, getAddress()); }	
	/**
	 * A zero out pointer gives null, not an empty wrapper.
	 */
	public IHTMLDataTransfer getClipboardData() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(18/*get_clipboardData...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLDataTransfer(rc[0]) : null; }
	public static final GUID IID_IHTMLWindow3 = CoreOlePlugin.stringToGuid("{3050f4ae-98b5-11cf-bb82-00aa00bdce0b}");
	public static IHTMLWindow3 attemptCast(IUnknown unknown) throws ComException {
		int rawIDispatch = OleTools.attemptCast(unknown, IID_IHTMLWindow3);
		return (rawIDispatch != 0) ? new IHTMLWindow3(rawIDispatch) : null;
	}
	/**
	 * A null argument gives null. A failed QueryInterface goes to expectSuccess instead of turning
	 * into null.
	 */
	public static IHTMLWindow3 cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] out = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLWindow3, out));
		int rawIDispatch = out[0];
		return (rawIDispatch != 0) ? new IHTMLWindow3(rawIDispatch) : null;
	}
}
