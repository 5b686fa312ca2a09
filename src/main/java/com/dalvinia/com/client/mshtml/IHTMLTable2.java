/*
 * Wraps a second MSHTML table interface pointer for paging to the first or last page, listing
 * cells and moving a row. It uses the same calling pattern as IHTMLTable: raw HRESULTs from
 * actions, expectSuccess on calls with an out value, and null for 0 pointers. An instance is
 * obtained from an existing object through cast or attemptCast with IID_IHTMLTable2.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLTable2 extends IDispatch {

	public IHTMLTable2(int address) {
		super(address);
	}

	public int firstPage() {
		return COM.VtblCall(7, getAddress());
	}

	public int lastPage() {
		return COM.VtblCall(8, getAddress());
	}

	public IHTMLElementCollection getCells() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLElementCollection(ptr[0]) : null;
	}

	public IDispatch moveRow(int indexFrom, int indexTo) throws ComException {
		int[] ptr = new int[1];
		// Both indexes precede the out pointer. The moved row is returned as a plain IDispatch, or
		// null if the pointer is 0.
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), indexFrom, indexTo, ptr));
		return ptr[0] != 0 ? new IDispatch(ptr[0]) : null;
	}

	public static final GUID IID_IHTMLTable2 = CoreOlePlugin.stringToGuid("{3050f4ad-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLTable2 attemptCast(IUnknown unknown) throws ComException {
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLTable2);
		return ptr != 0 ? new IHTMLTable2(ptr) : null;
	}

	public static IHTMLTable2 cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLTable2, ptr));
		return ptr[0] != 0 ? new IHTMLTable2(ptr[0]) : null;
	}
}
