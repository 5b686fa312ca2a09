/*
 * Wraps a raw COM interface pointer to an MSHTML table and turns its properties and methods into
 * Java calls, each dispatched by vtable slot through SWT's COM.VtblCall on the stored address.
 * Strings cross the boundary as BSTRs, which are freed in finally blocks so none outlives its
 * call. Setters and plain actions return the raw HRESULT, while calls with an out value pass it
 * through CoreOlePlugin.expectSuccess and declare ComException. Interface results come back as new
 * wrappers, or null when the out pointer is 0.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLTable extends IDispatch {

	public IHTMLTable(int address) {
		super(address);
	}

	/**
	 * Returns the HRESULT unchecked. Slot numbers here and below start at 7 because slots 0 to 6
	 * of any IDispatch-based interface belong to IUnknown and IDispatch.
	 */
	public int setCols(int cols) {
		return COM.VtblCall(7, getAddress(), cols);
	}

	public int getCols() throws ComException {
		// A one-element array serves as the out parameter: VtblCall writes the column count into
		// ptr[0], which is read after expectSuccess returns.
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(), ptr));
		return ptr[0];
	}

	public int setFrame(String frame) {
		// This method allocates the BSTR and owns it, so the finally block frees it whether the
		// call succeeds or not.
		int bstr = OleTools.toBSTR(frame);
		try {
			return COM.VtblCall(11, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getFrame() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			// The callee allocates the returned BSTR and the caller owns it, so it is freed after
			// fromBSTR copies it. If the call fails, ptr[0] is still 0, and SysFreeString on a
			// null BSTR does nothing.
			COM.SysFreeString(ptr[0]);
		}
	}

	public int setRules(String rules) {
		int bstr = OleTools.toBSTR(rules);
		try {
			return COM.VtblCall(13, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getRules() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public int setBackground(String bg) {
		int bstr = OleTools.toBSTR(bg);
		try {
			return COM.VtblCall(19, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getBackground() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(20, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public int setAlign(String align) {
		int bstr = OleTools.toBSTR(align);
		try {
			return COM.VtblCall(29, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getAlign() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(30, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public int refresh() {
		return COM.VtblCall(31, getAddress());
	}

	public IHTMLElementCollection getRows() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(32, getAddress(), ptr));
		// A successful call may still write a null pointer, which maps to null instead of a
		// wrapper around address 0.
		return ptr[0] != 0 ? new IHTMLElementCollection(ptr[0]) : null;
	}

	public int setDataPageSize(int pagesize) {
		return COM.VtblCall(37, getAddress(), pagesize);
	}

	public int getDataPageSize() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(38, getAddress(), ptr));
		return ptr[0];
	}

	public int nextPage() {
		return COM.VtblCall(39, getAddress());
	}

	public int previousPage() {
		return COM.VtblCall(40, getAddress());
	}

	public IHTMLTableSection getTHead() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(41, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLTableSection(ptr[0]) : null;
	}

	public IHTMLTableSection getTFoot() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(42, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLTableSection(ptr[0]) : null;
	}

	public IHTMLElementCollection getTBodies() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(43, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLElementCollection(ptr[0]) : null;
	}

	public IHTMLTableCaption getCaption() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(44, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLTableCaption(ptr[0]) : null;
	}

	/**
	 * The new head comes back as a plain IDispatch. IHTMLTableSection.cast can narrow it, since
	 * cast accepts any IUnknown.
	 */
	public IDispatch createTHead() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(45, getAddress(), ptr));
		return ptr[0] != 0 ? new IDispatch(ptr[0]) : null;
	}

	public int deleteTHead() {
		return COM.VtblCall(46, getAddress());
	}

	public IDispatch createTFoot() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(47, getAddress(), ptr));
		return ptr[0] != 0 ? new IDispatch(ptr[0]) : null;
	}

	public int deleteTFoot() {
		return COM.VtblCall(48, getAddress());
	}

	public IHTMLTableCaption createCaption() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(49, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLTableCaption(ptr[0]) : null;
	}

	public int deleteCaption() {
		return COM.VtblCall(50, getAddress());
	}

	public IDispatch insertRow(int row) throws ComException {
		int[] ptr = new int[1];
		// The row index goes before the out pointer in the argument list.
		CoreOlePlugin.expectSuccess(COM.VtblCall(51, getAddress(), row, ptr));
		return ptr[0] != 0 ? new IDispatch(ptr[0]) : null;
	}

	public int deleteRow(int row) {
		return COM.VtblCall(52, getAddress(), row);
	}

	public String getReadyState() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(53, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	/**
	 * Interface identifier parsed once when the class loads and shared by both cast helpers.
	 */
	public static final GUID IID_IHTMLTable = CoreOlePlugin.stringToGuid("{3050f21e-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLTable attemptCast(IUnknown unknown) throws ComException {
		// The query is left to OleTools.attemptCast, which returns a pointer, and 0 maps to null.
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLTable);
		return ptr != 0 ? new IHTMLTable(ptr) : null;
	}

	public static IHTMLTable cast(IUnknown unknown) throws ComException {
		// A null input returns null before any query is made.
		if (unknown == null) return null;
		int[] ptr = new int[1];
		// QueryInterface writes the new interface pointer into ptr[0], and its HRESULT goes
		// through expectSuccess like the getters' HRESULTs.
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLTable, ptr));
		return ptr[0] != 0 ? new IHTMLTable(ptr[0]) : null;
	}
}
