/*
 * Wraps MSHTML's fourth event-object interface, reading only the wheel delta from slot 7, the
 * first slot after IDispatch's seven. It offers the same null-aware casts through
 * IID_IHTMLEventObj4 as the other event wrappers.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLEventObj4 extends IDispatch {
    public IHTMLEventObj4(int address) {
        super(address);
    }
//     Wrapper for the MSHTML IHTMLEventObj4 interface.
//     The number after each method is the vtable index it calls.
    public int getWheelDelta() throws ComException {//7
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(7, getAddress(),out));
        return out[0];
    }
    // Static part
    public static final GUID IID_IHTMLEventObj4 = CoreOlePlugin.stringToGuid("{3050f814-98b5-11cf-bb82-00aa00bdce0b}");
    public static IHTMLEventObj4 attemptCast(IUnknown unknown) throws ComException{
        int address = OleTools.attemptCast(unknown, IID_IHTMLEventObj4);
        return address!=0?new IHTMLEventObj4(address):null;
    }
    /**
     * Null input returns null without a COM call. Otherwise the QueryInterface status is checked
     * by expectSuccess before a zero pointer maps to null.
     */
    public static IHTMLEventObj4 cast(IUnknown unknown) throws ComException{
        if(null==unknown) return null;
        int[] out = new int[1];
        CoreOlePlugin.expectSuccess(unknown.QueryInterface(IID_IHTMLEventObj4,out));
        return out[0]!=0?new IHTMLEventObj4(out[0]):null;
    }
}
