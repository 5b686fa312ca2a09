/*
 * Wraps an MSHTML table caption interface pointer, giving string access to its horizontal and
 * vertical alignment. Setters convert the Java string to a BSTR, make the call, free the BSTR and
 * return the HRESULT. Getters check the HRESULT with expectSuccess, copy the returned BSTR into a
 * String and then free it. Instances come from IHTMLTable.getCaption, IHTMLTable.createCaption or
 * the cast helpers here.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLTableCaption extends IDispatch {

	public IHTMLTableCaption(int address) {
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

	public int setVAlign(String align) {
		int bstr = OleTools.toBSTR(align);
		try {
			// The parameter is named align, but the value goes to slot 9, the slot that getVAlign
			// reads through its neighbour 10, not to the slot setAlign uses.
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

	/**
	 * Identifier passed to QueryInterface by cast and to OleTools.attemptCast by attemptCast.
	 */
	public static final GUID IID_IHTMLTableCaption = CoreOlePlugin.stringToGuid("{3050f2eb-98b5-11cf-bb82-00aa00bdce0b}");

	public static IHTMLTableCaption attemptCast(IUnknown unknown) throws ComException {
		int ptr = OleTools.attemptCast(unknown, IID_IHTMLTableCaption);
		return ptr != 0 ? new IHTMLTableCaption(ptr) : null;
	}

	public static IHTMLTableCaption cast(IUnknown unknown) throws ComException {
		if (unknown == null) return null;
		int[] ptr = new int[1];
		CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLTableCaption, ptr));
		return ptr[0] != 0 ? new IHTMLTableCaption(ptr[0]) : null;
	}
}
