/*
 * Wraps an MSHTML table section interface pointer, as returned by IHTMLTable.getTHead and
 * getTFoot, exposing alignment strings and row listing, insertion and deletion. It follows
 * IHTMLTable's conventions: setters and deleteRow return unchecked HRESULTs, other calls run
 * through expectSuccess, and BSTRs are freed in finally blocks. The same row operations sit at
 * different slots here, 13 to 15 instead of 32, 51 and 52 in IHTMLTable, so slot numbers are per
 * interface and cannot be copied between classes.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLTableSection extends IDispatch {

	public IHTMLTableSection(int address) {
		super(address);
	}

	public int setAlign(String align) {
		int bstr = OleTools.toBSTR(align);
		try {
			return COM.VtblCall(7, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getAlign() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public int setVAlign(String vAlign) {
		int bstr = OleTools.toBSTR(vAlign);
		try {
			return COM.VtblCall(9, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getVAlign() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public IHTMLElementCollection getRows() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLElementCollection(ptr[0]) : null;
	}

	public IDispatch insertRow(int row) throws ComException {
		int[] ptr = new int[1];
		// The index goes before the out pointer. The new row is a plain IDispatch that a cast
		// helper can narrow, or null for a 0 pointer.
		CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(), row, ptr));
		return ptr[0] != 0 ? new IDispatch(ptr[0]) : null;
	}

	public int deleteRow(int row) {
		// Returns the HRESULT unchecked, so an index outside the section is reported only through
		// the return value.
		return COM.VtblCall(15, getAddress(), row);
	}

	public static final GUID IID_IHTMLTableSection = CoreOlePlugin.stringToGuid("{3050f23b-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLTableSection attemptCast(IUnknown unknown) throws ComException {
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLTableSection);
		return ptr != 0 ? new IHTMLTableSection(ptr) : null;
	}

	public static IHTMLTableSection cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLTableSection, ptr));
		return ptr[0] != 0 ? new IHTMLTableSection(ptr[0]) : null;
	}
}
