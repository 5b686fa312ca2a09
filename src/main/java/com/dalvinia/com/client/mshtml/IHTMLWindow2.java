/*
 * Wraps a COM pointer to an HTML window object and turns its vtable methods into Java calls, each
 * made through COM.VtblCall with a fixed slot number and the pointer from getAddress(). Getters
 * pass a one-element int array as the out parameter, run the returned HRESULT through
 * CoreOlePlugin.expectSuccess, and then turn the out value into a wrapper, a String or a boolean.
 * Setters and actions hand the raw HRESULT back instead. Strings cross as BSTRs that are freed in
 * finally blocks, and the static IID with the two cast methods gets an instance from any IUnknown.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Every slot number below must match the interface's vtable order exactly, because a wrong number
 * calls a different method with mismatched arguments. They must not be renumbered to close the
 * gaps between them.
 */
public class IHTMLWindow2 extends IHTMLFramesCollection2 {
	public IHTMLWindow2(int address) { super(address); }
	/**
	 * A zero out pointer yields null rather than a wrapper. Under COM rules the returned pointer
	 * carries a reference that the new wrapper now holds, and nothing in this class releases it.
	 */
	public IHTMLFramesCollection2 getFrames() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(9/*get_frames...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLFramesCollection2(rc[0]) : null; }
	/**
	 * The BSTR built from p is freed in finally even when the call fails. The HRESULT comes back
	 * unchecked, so a failed put is seen only by a caller that tests the result for a negative
	 * value.
	 */
	public int setDefaultStatus(String p) { int pBSTR = OleTools.toBSTR(p); try { return COM.VtblCall(10/*put_defaultStatus...*/, getAddress(), pBSTR); } finally { COM.SysFreeString(pBSTR); } }
	/**
	 * rc[0] starts at 0, so if the call fails before writing a string, the finally block frees 0,
	 * which SysFreeString ignores. On success the BSTR is read into a Java String before it is
	 * freed.
	 */
	public String getDefaultStatus() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(11/*get_defaultStatus...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public int setStatus(String p) { int pBSTR = OleTools.toBSTR(p); try { return COM.VtblCall(12/*put_status...*/, getAddress(), pBSTR); } finally { COM.SysFreeString(pBSTR); } }
	public String getStatus() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(13/*get_status...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	/**
	 * The timer id goes through as one int argument, and the HRESULT is returned without a check.
	 */
	public int clearTimeout(int/*rdctype:long*/ timerID) { return COM.VtblCall(15/*clearTimeout...*/, getAddress(), timerID); }	
	public int alert(String message) { int messageBSTR = OleTools.toBSTR(message); try { return COM.VtblCall(16/*alert...*/, getAddress(), messageBSTR); } finally { COM.SysFreeString(messageBSTR); } }
	/**
	 * Only the message BSTR is freed here. The result is a VARIANT_BOOL, so any nonzero value,
	 * including -1 for COM true, maps to true.
	 */
	public boolean confirm(String message) throws ComException { int[] rc = new int[1]; int messageBSTR = OleTools.toBSTR(message); try { CoreOlePlugin.expectSuccess(COM.VtblCall(17/*confirm...*/, getAddress(), messageBSTR, rc)); return (rc[0] != 0); } finally { COM.SysFreeString(messageBSTR); } }
	public IHTMLImageElementFactory getImage() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(19/*get_Image...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLImageElementFactory(rc[0]) : null; }
	public IHTMLLocation getLocation() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(20/*get_Location...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLLocation(rc[0]) : null; }
	public IOmHistory getHistory() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(21/*get_History...*/, getAddress(), rc)); return (rc[0] != 0) ? new IOmHistory(rc[0]) : null; }
	public int close() { return COM.VtblCall(22/*close...*/, getAddress()); }	
	public IOmNavigator getNavigator() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(25/*get_Navigator...*/, getAddress(), rc)); return (rc[0] != 0) ? new IOmNavigator(rc[0]) : null; }
	public int setName(String p) { int pBSTR = OleTools.toBSTR(p); try { return COM.VtblCall(26/*put_name...*/, getAddress(), pBSTR); } finally { COM.SysFreeString(pBSTR); } }
	public String getName() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(27/*get_name...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	/**
	 * Each call builds a new wrapper around whatever pointer comes back, so two calls give
	 * distinct Java objects even for the same window. getSelf, getTop and getWindow behave the
	 * same way.
	 */
	public IHTMLWindow2 getParent() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(28/*get_parent...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLWindow2(rc[0]) : null; }
	public IHTMLWindow2 getSelf() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(30/*get_self...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLWindow2(rc[0]) : null; }
	public IHTMLWindow2 getTop() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(31/*get_top...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLWindow2(rc[0]) : null; }
	public IHTMLWindow2 getWindow() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(32/*get_window...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLWindow2(rc[0]) : null; }
	/**
	 * Same shape as the setters: the url BSTR is freed in finally, and the HRESULT is returned for
	 * the caller to check.
	 */
	public int navigate(String url) { int urlBSTR = OleTools.toBSTR(url); try { return COM.VtblCall(33/*navigate...*/, getAddress(), urlBSTR); } finally { COM.SysFreeString(urlBSTR); } }
	public IHTMLDocument2 getDocument() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(52/*get_document...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLDocument2(rc[0]) : null; }
	public IHTMLEventObj getEvent() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(53/*get_event...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLEventObj(rc[0]) : null; }
	public IHTMLScreen getScreen() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(57/*get_screen...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLScreen(rc[0]) : null; }
	public IHTMLOptionElementFactory getOption() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(58/*get_Option...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLOptionElementFactory(rc[0]) : null; }
	public int focus() { return COM.VtblCall(59/*focus...*/, getAddress()); }	
	/**
	 * Nonzero means closed, so both 1 and -1 read as true.
	 */
	public boolean getClosed() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(60/*get_closed...*/, getAddress(), rc)); return (rc[0] != 0); }
	public int blur() { return COM.VtblCall(61/*blur...*/, getAddress()); }	
	/**
	 * x and y go as two separate int arguments after the pointer. Here and in scrollBy through
	 * resizeBy, the HRESULT is handed back unchecked.
	 */
	public int scroll(int x, int y) { return COM.VtblCall(62/*scroll...*/, getAddress(), x, y); }
	public IOmNavigator getClientInformation() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(63/*get_clientInformation...*/, getAddress(), rc)); return (rc[0] != 0) ? new IOmNavigator(rc[0]) : null; }
	public int clearInterval(int/*rdctype:long*/ timerID) { return COM.VtblCall(65/*clearInterval...*/, getAddress(), timerID); }	
	/**
	 * Named apart from Object.toString, which cannot declare the checked ComException this method
	 * throws.
	 */
	public String TOSTRING() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(69/*toString...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public int scrollBy(int x, int y) { return COM.VtblCall(70/*scrollBy...*/, getAddress(), x, y); }
	public int scrollTo(int x, int y) { return COM.VtblCall(71/*scrollTo...*/, getAddress(), x, y); }
	public int moveTo(int x, int y) { return COM.VtblCall(72/*moveTo...*/, getAddress(), x, y); }
	public int moveBy(int x, int y) { return COM.VtblCall(73/*moveBy...*/, getAddress(), x, y); }
	public int resizeTo(int x, int y) { return COM.VtblCall(74/*resizeTo...*/, getAddress(), x, y); }
	public int resizeBy(int x, int y) { return COM.VtblCall(75/*resizeBy...*/, getAddress(), x, y); }
	/**
	 * The result is wrapped only as a plain IDispatch, so callers reach its members through
	 * IDispatch calls.
	 */
	public IDispatch getExternal() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(76/*get_external...*/, getAddress(), rc)); return (rc[0] != 0) ? new IDispatch(rc[0]) : null; }
	/**
	 * Parsed once when the class loads. Both cast methods query for this interface ID.
	 */
	public static final GUID IID_IHTMLWindow2 = CoreOlePlugin.stringToGuid("{332c4427-26cb-11d0-b483-00c04fd90119}");
	/**
	 * Delegates the query to OleTools.attemptCast and maps a zero result to null, so whether an
	 * unsupported interface throws or yields null is decided there.
	 */
	public static IHTMLWindow2 attemptCast(IUnknown unknown) throws ComException {
		int rawIDispatch = OleTools.attemptCast(unknown, IID_IHTMLWindow2);
		return (rawIDispatch != 0) ? new IHTMLWindow2(rawIDispatch) : null;
	}
	/**
	 * A null argument returns null without any COM call. Unlike attemptCast, the QueryInterface
	 * HRESULT goes through expectSuccess, so a failed query is reported there rather than becoming
	 * null.
	 */
	public static IHTMLWindow2 cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] out = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLWindow2, out));
		int rawIDispatch = out[0];
		return (rawIDispatch != 0) ? new IHTMLWindow2(rawIDispatch) : null;
	}
}
