/*
 * Gives a typed handle on a history object without wrapping any of its methods: the class carries
 * only the interface ID and the two routes from an IUnknown to an instance, and
 * IHTMLWindow2.getHistory also constructs it directly from a raw pointer.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IOmHistory extends IDispatch {
	public IOmHistory(int address) { super(address); }
	public static final GUID IID_IOmHistory = CoreOlePlugin.stringToGuid("{FECEAAA2-8405-11cf-8BA1-00AA00476DA6}");
	public static IOmHistory attemptCast(IUnknown unknown) throws ComException {
		int rawIDispatch = OleTools.attemptCast(unknown, IID_IOmHistory);
		return (rawIDispatch != 0) ? new IOmHistory(rawIDispatch) : null;
	}
	/**
	 * A null argument gives null, and a failed QueryInterface goes to expectSuccess instead of
	 * becoming null.
	 */
	public static IOmHistory cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] out = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IOmHistory, out));
		int rawIDispatch = out[0];
		return (rawIDispatch != 0) ? new IOmHistory(rawIDispatch) : null;
	}
}
