/*
 * Wraps a raw COM interface pointer for a frame's base properties: source, name, border, resize
 * flag and scrolling. Setters convert the value to a BSTR, call one vtable slot, free the BSTR in
 * a finally block and return the unchecked status. Getters fill a one-element out array, pass the
 * status to CoreOlePlugin.expectSuccess, convert the result and free any returned BSTR. The static
 * cast helpers turn an IUnknown into this wrapper by querying for IID_IHTMLFrameBase.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLFrameBase extends IDispatch {
    public IHTMLFrameBase(final int dispatch) {
        super(dispatch);
    }

    public int setSrc(final String v) {
        // The string is freed in finally whatever slot 7 returns, so the native copy never
        // outlives this call.
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(7, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getSrc() throws ComException {
        int[] pRetVal = new int[1];
        // The try opens before the call, so a returned string is freed even when expectSuccess or
        // the conversion throws.
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(8,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setName(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(9, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getName() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(10,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setFrameBorder(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            // Each property's setter and getter sit in adjacent slots, setter first: 7/8, 9/10,
            // 13/14 and 23/24. The numbers must match the interface layout, because VtblCall
            // indexes the table directly.
            return COM.VtblCall(13, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getFrameBorder() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(14,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    /**
     * @brief getNoResize
     * cannot resize
     */
    public boolean getNoResize() throws ComException {
        // Any nonzero word counts as true, so both 1 and -1 give true and only 0 gives false.
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(22,
                getAddress(), pRetVal));
        return (pRetVal[0] != 0);
    }

    public int setScrolling(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(23, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getScrolling() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(24,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    final static public GUID IID_IHTMLFrameBase =
        CoreOlePlugin.stringToGuid("{3050f311-98b5-11cf-bb82-00aa00bdce0b}");

    static public IHTMLFrameBase attemptCast(IUnknown unk) throws ComException {
        // A zero result from OleTools.attemptCast becomes null, so callers must check for null
        // before use.
        final int cast = OleTools.attemptCast(unk, IID_IHTMLFrameBase);
        return (cast != 0) ? new IHTMLFrameBase(cast) : null;
    }

    static public IHTMLFrameBase cast(IUnknown unk) throws ComException {
        if (unk == null)
            return null;
        int[] pRetVal = new int[1];
        // QueryInterface writes the new pointer into pRetVal[0]; if it stays 0, the method returns
        // null rather than a wrapper around address 0.
        CoreOlePlugin.expectSuccess(unk.QueryInterface(IID_IHTMLFrameBase, pRetVal));
        return (pRetVal[0] != 0) ? new IHTMLFrameBase(pRetVal[0]) : null;
    }
}
