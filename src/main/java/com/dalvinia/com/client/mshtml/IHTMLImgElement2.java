/*
 * Wraps a raw COM pointer for a second image element interface that adds only the long description
 * property, set through vtable slot 7 and read through slot 8. Setting converts the value to a
 * BSTR that is freed in finally. Getting checks the status with CoreOlePlugin.expectSuccess and
 * frees the returned string after conversion. The static helpers query an IUnknown for
 * IID_IHTMLImgElement2.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLImgElement2 extends IDispatch {
    public IHTMLImgElement2(final int dispatch) {
        super(dispatch);
    }

    public int setLongDesc(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            // The status of slot 7 is returned unchecked, so a rejected value shows only in the
            // return code.
            return COM.VtblCall(7, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getLongDesc() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(8,
                    getAddress(), pRetVal));
            // The string is converted before the finally block frees it; if the call fails, the
            // untouched 0 is passed to SysFreeString, which ignores it.
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    final static public GUID IID_IHTMLImgElement2 =
        CoreOlePlugin.stringToGuid("{3050f826-98b5-11cf-bb82-00aa00bdce0b}");

    static public IHTMLImgElement2 attemptCast(IUnknown unk) throws ComException {
        final int cast = OleTools.attemptCast(unk, IID_IHTMLImgElement2);
        return (cast != 0) ? new IHTMLImgElement2(cast) : null;
    }

    static public IHTMLImgElement2 cast(IUnknown unk) throws ComException {
        // A null IUnknown gives null without any native call; otherwise a zero pointer from the
        // query also yields null.
        if (unk == null)
            return null;
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(unk.QueryInterface(IID_IHTMLImgElement2, pRetVal));
        return (pRetVal[0] != 0) ? new IHTMLImgElement2(pRetVal[0]) : null;
    }
}
