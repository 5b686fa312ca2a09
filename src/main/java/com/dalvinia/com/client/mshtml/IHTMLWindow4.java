/*
 * Wraps a COM pointer to another window interface whose only wrapped call is getFrameElement at
 * slot 8, together with the IID and the two ways to obtain an instance from an IUnknown.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLWindow4 extends IDispatch {
	public IHTMLWindow4(int address) { super(address); }
	/**
	 * Null comes only from a zero out pointer. A failed HRESULT is sent to expectSuccess before
	 * the pointer is read.
	 */
	public IHTMLFrameBase getFrameElement() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(8/*get_frameElement...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLFrameBase(rc[0]) : null; }
	public static final GUID IID_IHTMLWindow4 = CoreOlePlugin.stringToGuid("{3050f6cf-98b5-11cf-bb82-00aa00bdce0b}");
	public static IHTMLWindow4 attemptCast(IUnknown unknown) throws ComException {
		int rawIDispatch = OleTools.attemptCast(unknown, IID_IHTMLWindow4);
		return (rawIDispatch != 0) ? new IHTMLWindow4(rawIDispatch) : null;
	}
	/**
	 * A null argument gives null without a COM call, and a failed query goes through
	 * expectSuccess, whereas attemptCast leaves that outcome to OleTools.
	 */
	public static IHTMLWindow4 cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] out = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLWindow4, out));
		int rawIDispatch = out[0];
		return (rawIDispatch != 0) ? new IHTMLWindow4(rawIDispatch) : null;
	}
}
