/*
 * Wraps a raw pointer to MSHTML's event-object interface so Java code can read the properties of a
 * browser event. Every getter follows one pattern. It allocates a one-slot int buffer, calls the
 * vtable slot directly through COM.VtblCall, and passes the returned status to
 * CoreOlePlugin.expectSuccess. It then turns out[0] into a boolean, int, String or wrapper. The
 * static casts produce an instance from any IUnknown by querying for IID_IHTMLEventObj, and every
 * instance method reads its slots from the pointer held by getAddress().
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLEventObj extends IDispatch {
    /**
     * The address must point to this interface, because each vtable index below is looked up from
     * it; another interface's pointer would dispatch to unrelated slots.
     */
    public IHTMLEventObj(int address) {
        super(address);
    }
//     Wrapper for the MSHTML IHTMLEventObj interface.
//     The number after each method is the vtable index it calls.
    public IHTMLElement getSrcElement() throws ComException {//7
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(),out));
        return out[0]!=0?new IHTMLElement(out[0]):null;
    }
    public boolean getAltKey() throws ComException {//8
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(8, getAddress(),out));
        // Any nonzero value counts as true, so VARIANT_BOOL true (-1) and any other nonzero value
        // all give true.
        return (out[0]!=0);
    }
    public boolean getCtrlKey() throws ComException {//9
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(9, getAddress(),out));
        return (out[0]!=0);
    }
    public boolean getShiftKey() throws ComException {//10
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(10, getAddress(),out));
        return (out[0]!=0);
    }
    /**
     * Indexes need not be consecutive, but each must equal the property's position in the vtable;
     * a wrong number silently calls a different method with the same buffer.
     */
    public boolean getCancelBubble() throws ComException {//14
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(14, getAddress(),out));
        return (out[0]!=0);
    }
    public IHTMLElement getFromElement() throws ComException {//15
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(15, getAddress(),out));
        return out[0]!=0?new IHTMLElement(out[0]):null;
    }
    public IHTMLElement getToElement() throws ComException {//16
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(16, getAddress(),out));
        return out[0]!=0?new IHTMLElement(out[0]):null;
    }
    /**
     * Unlike the getters, this returns the status code unchecked, so the caller must test it; the
     * key code is passed by value as the single argument.
     */
    public int setKeyCode(int i) {//17
        return COM.VtblCall(17, getAddress(), i);
    }
    public int getKeyCode() throws ComException {//18
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(18, getAddress(),out));
        return out[0];
    }
    public int getButton() throws ComException {//19
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(19, getAddress(),out));
        return out[0];
    }
    /**
     * The string arrives as a BSTR owned by the caller. The finally block frees it even when
     * expectSuccess fails, and then out[0] can still be 0, for which SysFreeString does nothing.
     */
    public String getType() throws ComException {//20
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(20, getAddress(),out));
            // The Java string must be built here, before the finally block releases the BSTR it is
            // read from.
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    public String getQualifier() throws ComException {//21
        int[] out = new int[1];
        try{
            CoreOlePlugin.expectSuccess(COM.VtblCall(21, getAddress(),out));
            return OleTools.fromBSTR(out[0]);
        }finally{
            COM.SysFreeString(out[0]);
        }
    }
    public int getReason() throws ComException {//22
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(22, getAddress(),out));
        return out[0];
    }
    /**
     * Coordinate getters return the signed 32-bit value exactly as received; no conversion between
     * coordinate spaces is done here.
     */
    public int getX() throws ComException {//23
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(23, getAddress(),out));
        return out[0];
    }
    public int getY() throws ComException {//24
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(24, getAddress(),out));
        return out[0];
    }
    public int getClientX() throws ComException {//25
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(),out));
        return out[0];
    }
    public int getClientY() throws ComException {//26
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(26, getAddress(),out));
        return out[0];
    }
    public int getOffsetX() throws ComException {//27
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(27, getAddress(),out));
        return out[0];
    }
    public int getOffsetY() throws ComException {//28
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(28, getAddress(),out));
        return out[0];
    }
    public int getScreenX() throws ComException {//29
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(29, getAddress(),out));
        return out[0];
    }
    public int getScreenY() throws ComException {//30
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(30, getAddress(),out));
        return out[0];
    }
    public IDispatch getSrcFilter() throws ComException {//31
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(31, getAddress(),out));
        return out[0]!=0?new IDispatch(out[0]):null;
    }
    // Static part
    public static final GUID IID_IHTMLEventObj = CoreOlePlugin.stringToGuid("{3050f32d-98b5-11cf-bb82-00aa00bdce0b}");
    /**
     * Hands the interface query to OleTools.attemptCast and turns a zero address into null; how a
     * failed query is reported is decided by that helper.
     */
    public static IHTMLEventObj attemptCast(IUnknown unknown) throws ComException{
        int address = OleTools.attemptCast(unknown, IID_IHTMLEventObj);
        return address!=0?new IHTMLEventObj(address):null;
    }
    /**
     * A null input gives null without any COM call. Otherwise QueryInterface fills out[0], and its
     * status goes through expectSuccess before a zero pointer is mapped to null.
     */
    public static IHTMLEventObj cast(IUnknown unknown) throws ComException{
        if(null==unknown) return null;
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLEventObj,out));
        return out[0]!=0?new IHTMLEventObj(out[0]):null;
    }
}
