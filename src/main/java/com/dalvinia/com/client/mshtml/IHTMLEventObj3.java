/*
 * Wraps MSHTML's third event-object interface and exposes only reads: four flags and two ints
 * through the out-buffer pattern, plus one string whose BSTR is freed after conversion. The
 * indexes jump (7, 9, 11, 13, 20, 21, 22) because each must match the position of that property's
 * getter in the vtable. The static casts produce an instance through IID_IHTMLEventObj3, the same
 * way the other event wrappers do.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLEventObj3 extends IDispatch {
    public IHTMLEventObj3(int address) {
        super(address);
    }
//     Wrapper for the MSHTML IHTMLEventObj3 interface.
//     The number after each method is the vtable index it calls.
    public boolean getContentOverflow() throws ComException {//7
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(),out));
        return (out[0]!=0);
    }
    /**
     * Like every flag getter here, any nonzero value counts as true.
     */
    public boolean getShiftLeft() throws ComException {//9
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(),out));
        return (out[0]!=0);
    }
    public boolean getAltLeft() throws ComException {//11
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(11, getAddress(),out));
        return (out[0]!=0);
    }
    public boolean getCtrlLeft() throws ComException {//13
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(13, getAddress(),out));
        return (out[0]!=0);
    }
    /**
     * The cookie and part values are returned as raw signed ints, with no mapping.
     */
    public int getBehaviorCookie() throws ComException {//20
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(20, getAddress(),out));
        return out[0];
    }
    public int getBehaviorPart() throws ComException {//21
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(21, getAddress(),out));
        return out[0];
    }
    /**
     * The received BSTR is freed in finally, even after a failed status, and must be converted
     * before that.
     */
    public String getNextPage() throws ComException {//22
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(22, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }

    // Static part
    public static final GUID IID_IHTMLEventObj3 = CoreOlePlugin.stringToGuid("{3050f680-98b5-11cf-bb82-00aa00bdce0b}");
    public static IHTMLEventObj3 attemptCast(IUnknown unknown) throws ComException{
        int address = OleTools.attemptCast(unknown, IID_IHTMLEventObj3);
        return address!=0?new IHTMLEventObj3(address):null;
    }
    /**
     * Null input gives null; otherwise the QueryInterface status is checked before a zero pointer
     * maps to null.
     */
    public static IHTMLEventObj3 cast(IUnknown unknown) throws ComException{
        if(null==unknown) return null;
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLEventObj3,out));
        return out[0]!=0?new IHTMLEventObj3(out[0]):null;
    }
}
