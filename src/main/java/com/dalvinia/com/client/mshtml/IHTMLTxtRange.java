/*
 * Wraps an MSHTML text range interface pointer for reading and replacing its text or HTML,
 * comparing and moving ranges, bookmarks and command queries. String arguments become BSTRs freed
 * in finally blocks, and returned BSTRs are copied into Strings and then freed. Calls with an out
 * value check the HRESULT through expectSuccess, while actions such as select, pasteHTML and
 * moveToPoint return it unchecked. Boolean results arrive as integers in ptr[0] and are read as
 * true when nonzero, and range or element arguments pass their addresses, with null sent as 0.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLTxtRange extends IDispatch {

	public IHTMLTxtRange(int address) {
		super(address);
	}

	public String getHtmlText() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			// The result BSTR is owned by the caller and freed here. It is still 0 if the call
			// failed, in which case freeing it does nothing.
			COM.SysFreeString(ptr[0]);
		}
	}

	public int setText(String text) {
		int bstr = OleTools.toBSTR(text);
		try {
			return COM.VtblCall(8, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public String getText() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(), ptr));
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public IHTMLElement parentElement() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(), ptr));
		return ptr[0] != 0 ? new IHTMLElement(ptr[0]) : null;
	}

	public IHTMLTxtRange duplicate() throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(), ptr));
		// Wraps whatever pointer the call writes in a new IHTMLTxtRange, so the copy and this
		// object are distinct wrappers. A 0 pointer maps to null.
		return ptr[0] != 0 ? new IHTMLTxtRange(ptr[0]) : null;
	}

	public boolean inRange(IHTMLTxtRange range) throws ComException {
		int[] ptr = new int[1];
		// A null range is passed as a 0 pointer rather than rejected in Java, leaving the native
		// call to report the result.
		CoreOlePlugin.expectSuccess(COM.VtblCall(12, getAddress(), range == null ? 0 : range.getAddress(), ptr));
		// The flag is a VARIANT_BOOL, so true arrives as -1 and false as 0. Testing != 0 maps -1
		// to true.
		return ptr[0] != 0;
	}

	public boolean isEqual(IHTMLTxtRange range) throws ComException {
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(), range == null ? 0 : range.getAddress(), ptr));
		return ptr[0] != 0;
	}

	public boolean expand(String text) throws ComException {
		int[] ptr = new int[1];
		// Only the input BSTR is freed afterwards, since the out value is an integer flag, not a
		// string.
		int bstr = OleTools.toBSTR(text);
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(16, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public int select() {
		return COM.VtblCall(20, getAddress());
	}

	public int pasteHTML(String html) {
		int bstr = OleTools.toBSTR(html);
		try {
			return COM.VtblCall(21, getAddress(), bstr);
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public int moveToElementText(IHTMLElement element) {
		// A null element is sent as address 0, and the HRESULT comes back unchecked.
		return COM.VtblCall(22, getAddress(), element == null ? 0 : element.getAddress());
	}

	public int setEndPoint(String pt, IHTMLTxtRange r) {
		int bstr = OleTools.toBSTR(pt);
		try {
			// The string is converted and freed like the others, a null second argument is sent as
			// 0, and the HRESULT is returned unchecked.
			return OleTools.VtblCall(23, getAddress(), bstr, r == null ? 0 : r.getAddress());
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public int moveToPoint(int x, int y) {
		// The two coordinates are passed straight through as ints, and the HRESULT is returned
		// unchecked.
		return COM.VtblCall(26, getAddress(), x, y);
	}

	public String getBookmark() throws ComException {
		int[] ptr = new int[1];
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(27, getAddress(), ptr));
			// The bookmark string is copied out before its BSTR is freed, and it can later be
			// handed to moveToBookmark.
			return OleTools.fromBSTR(ptr[0]);
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public boolean moveToBookmark(String bookmark) throws ComException {
		int[] ptr = new int[1];
		int bstr = OleTools.toBSTR(bookmark);
		try {
			// The bookmark is passed as a fresh BSTR, and success is reported as a nonzero flag in
			// ptr[0], not through the HRESULT alone.
			CoreOlePlugin.expectSuccess(COM.VtblCall(28, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandSupported(String cmdID) throws ComException {
		int[] ptr = new int[1];
		int bstr = OleTools.toBSTR(cmdID);
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(29, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandEnabled(String cmdID) throws ComException {
		int[] ptr = new int[1];
		int bstr = OleTools.toBSTR(cmdID);
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(30, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandState(String cmdID) throws ComException {
		int[] ptr = new int[1];
		int bstr = OleTools.toBSTR(cmdID);
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(31, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	public boolean queryCommandIndeterm(String cmdID) throws ComException {
		int[] ptr = new int[1];
		int bstr = OleTools.toBSTR(cmdID);
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(32, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	/**
	 * Two BSTRs are in play: the inner finally frees the command BSTR this method allocated, and
	 * the outer finally frees the result BSTR the callee allocated. Because ptr[0] starts at 0,
	 * the outer free does nothing if toBSTR or the call fails before a result is written.
	 */
	public String queryCommandText(String cmdID) throws ComException {
		int[] ptr = new int[1];
		try {
			int bstr = OleTools.toBSTR(cmdID);
			try {
				CoreOlePlugin.expectSuccess(COM.VtblCall(33, getAddress(), bstr, ptr));
				return OleTools.fromBSTR(ptr[0]);
			} finally {
				COM.SysFreeString(bstr);
			}
		} finally {
			COM.SysFreeString(ptr[0]);
		}
	}

	public boolean execCommandShowHelp(String string) throws ComException {
		int[] ptr = new int[1];
		int bstr = OleTools.toBSTR(string);
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(36, getAddress(), bstr, ptr));
			return ptr[0] != 0;
		} finally {
			COM.SysFreeString(bstr);
		}
	}

	/**
	 * Identifier shared by cast and attemptCast.
	 */
	public static final GUID IID_IHTMLTxtRange = CoreOlePlugin.stringToGuid("{3050f220-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLTxtRange attemptCast(IUnknown unknown) throws ComException {
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLTxtRange);
		return ptr != 0 ? new IHTMLTxtRange(ptr) : null;
	}

	public static IHTMLTxtRange cast(IUnknown unknown) throws ComException {
		// A null input yields null without calling QueryInterface, and a 0 pointer after a
		// successful query also yields null.
		if (unknown == null) return null;
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLTxtRange, ptr));
		return ptr[0] != 0 ? new IHTMLTxtRange(ptr[0]) : null;
	}
}
