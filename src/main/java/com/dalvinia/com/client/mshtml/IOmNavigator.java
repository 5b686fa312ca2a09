/*
 * Wraps a COM pointer to a navigator object and reads its properties through fixed vtable slots
 * starting at 7, the first after IUnknown and IDispatch. Each method is a getter: it passes a
 * one-element int array as the out parameter, runs the HRESULT through
 * CoreOlePlugin.expectSuccess, and converts the out value into a String, a boolean or a wrapper.
 * String getters free the returned BSTR in finally, so the caller only ever gets a Java String.
 * IHTMLWindow2 builds instances directly in getNavigator and getClientInformation, and the cast
 * methods build them from any IUnknown.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IOmNavigator extends IDispatch {
	/**
	 * The address is kept by IDispatch. This class adds no reference of its own, so the pointer's
	 * reference count stays the caller's concern.
	 */
	public IOmNavigator(int address) { super(address); }
	/**
	 * The finally block frees the BSTR whether or not expectSuccess passes. If the call writes
	 * nothing, rc[0] stays 0 and SysFreeString ignores it. Each String getter below repeats this
	 * pattern.
	 */
	public String getAppCodeName() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(7/*get_appCodeName...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getAppName() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(8/*get_appName...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getAppVersion() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(9/*get_appVersion...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getUserAgent() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(10/*get_userAgent...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	/**
	 * The VARIANT_BOOL result reads as true for any nonzero value, so -1, the COM true, gives
	 * true. taintEnabled, getCookieEnabled and getOnLine work the same way.
	 */
	public boolean javaEnabled() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(11/*javaEnabled...*/, getAddress(), rc)); return (rc[0] != 0); }
	public boolean taintEnabled() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(12/*taintEnabled...*/, getAddress(), rc)); return (rc[0] != 0); }
	/**
	 * A zero out pointer yields null rather than a wrapper around 0.
	 */
	public IHTMLMimeTypesCollection getMimeTypes() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(13/*get_mimeTypes...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLMimeTypesCollection(rc[0]) : null; }
	public IHTMLPluginsCollection getPlugins() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(14/*get_plugins...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLPluginsCollection(rc[0]) : null; }
	public boolean getCookieEnabled() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(15/*get_cookieEnabled...*/, getAddress(), rc)); return (rc[0] != 0); }
	/**
	 * This getter and getUserProfile both return IHTMLOpsProfile and differ only in slot number,
	 * 16 versus 26.
	 */
	public IHTMLOpsProfile getOpsProfile() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(16/*get_opsProfile...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLOpsProfile(rc[0]) : null; }
	/**
	 * Kept apart from Object.toString, which cannot declare the checked ComException thrown here.
	 */
	public String TOSTRING() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(17/*toString...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getCpuClass() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(18/*get_cpuClass...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getSystemLanguage() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(19/*get_systemLanguage...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	/**
	 * Slot 21 follows 19 here. The numbers come from the interface's vtable order, and renumbering
	 * them to close the gap would make each later getter call the wrong method.
	 */
	public String getUserLanguage() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(21/*get_userLanguage...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getPlatform() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(22/*get_platform...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	public String getAppMinorVersion() throws ComException { int[] rc = new int[1]; try { CoreOlePlugin.expectSuccess(COM.VtblCall(23/*get_appMinorVersion...*/, getAddress(), rc)); return OleTools.fromBSTR(rc[0]); } finally { COM.SysFreeString(rc[0]); } }
	/**
	 * Slot 25 follows 23 for the same reason; a nonzero result reads as true.
	 */
	public boolean getOnLine() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(25/*get_onLine...*/, getAddress(), rc)); return (rc[0] != 0); }
	public IHTMLOpsProfile getUserProfile() throws ComException { int[] rc = new int[1]; CoreOlePlugin.expectSuccess(COM.VtblCall(26/*get_userProfile...*/, getAddress(), rc)); return (rc[0] != 0) ? new IHTMLOpsProfile(rc[0]) : null; }
	/**
	 * Parsed once at class load and used by both cast methods.
	 */
	public static final GUID IID_IOmNavigator = CoreOlePlugin.stringToGuid("{FECEAAA5-8405-11cf-8BA1-00AA00476DA6}");
	public static IOmNavigator attemptCast(IUnknown unknown) throws ComException {
		int rawIDispatch = OleTools.attemptCast(unknown, IID_IOmNavigator);
		return (rawIDispatch != 0) ? new IOmNavigator(rawIDispatch) : null;
	}
	/**
	 * A null argument gives null without a COM call. A failed QueryInterface goes to expectSuccess
	 * rather than becoming null as it may in attemptCast.
	 */
	public static IOmNavigator cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] out = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IOmNavigator, out));
		int rawIDispatch = out[0];
		return (rawIDispatch != 0) ? new IOmNavigator(rawIDispatch) : null;
	}
}
