/*
 * Wraps a raw COM interface pointer for an HTML form and reads or writes its properties through
 * numbered vtable calls. Each string setter turns the Java string into a BSTR, passes it to one
 * slot and frees it in a finally block. Each getter passes a one-element int array as the out
 * parameter and hands the call's status to CoreOlePlugin.expectSuccess before converting the
 * result. Setters, submit, reset and setLength return the raw status code unchecked, so callers
 * must inspect it. The static cast helpers build instances from any IUnknown by querying for
 * IID_IHTMLFormElement.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLFormElement extends IDispatch {
    /**
     * The int is the native interface address; IDispatch keeps it, and every call below reads it
     * back through getAddress.
     */
    public IHTMLFormElement(final int dispatch) {
        super(dispatch);
    }

    public int setAction(final String v) {
        // The BSTR is allocated before the try, so the finally block runs only once there is a
        // string to free.
        final int str = OleTools.toBSTR(v);
        try {
            // The status from slot 7 goes back to the caller as is; nothing here checks whether
            // the value was accepted.
            return COM.VtblCall(7, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getAction() throws ComException {
        // Java zero-fills the array, so if the call fails without writing, the finally block
        // passes 0 to SysFreeString, which ignores a null string.
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(8,
                    getAddress(), pRetVal));
            // The conversion must run before the finally block frees the native string; reading
            // pRetVal[0] after that would touch freed memory.
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setDir(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(9, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getDir() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(10,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setEncoding(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(11, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getEncoding() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(12,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setMethod(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(13, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getMethod() throws ComException {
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
     * @brief get Elements
     * @return elements collection, or null if none
     */
    public IDispatch getElements() throws ComException {
        // There is no finally here because the result is an interface pointer, not a BSTR, so it
        // must not go through SysFreeString; releasing the returned wrapper is left to the caller.
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(15,
                getAddress(), pRetVal));
        return (pRetVal[0] != 0) ? new IDispatch(pRetVal[0]) : null;
    }

    public int setTarget(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(16, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getTarget() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(17,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int setName(final String v) {
        final int str = OleTools.toBSTR(v);
        try {
            return COM.VtblCall(18, this.getAddress(), str);
        } finally {
            COM.SysFreeString(str);
        }
    }

    public String getName() throws ComException {
        int[] pRetVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall(19,
                    getAddress(), pRetVal));
            return OleTools.fromBSTR(pRetVal[0]);
        } finally {
            COM.SysFreeString(pRetVal[0]);
        }
    }

    public int submit() {
        // submit and reset pass only the interface address, and their status is returned
        // unchecked.
        return COM.VtblCall(24, this.getAddress());
    }

    public int reset() {
        return COM.VtblCall(25, this.getAddress());
    }

    public int setLength(final int v) {
        // The int is passed by value straight into slot 26, with no conversion or range check.
        return COM.VtblCall(26, this.getAddress(), v);
    }

    public int getLength() throws ComException {
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall(27,
                getAddress(), pRetVal));
        // The count is returned exactly as the call wrote it; if the status fails, expectSuccess
        // is reached first and the value is never read.
        return pRetVal[0];
    }


    /**
     * Parsed once during class initialization and shared by both cast helpers below.
     */
    final static public GUID IID_IHTMLFormElement =
        CoreOlePlugin.stringToGuid("{3050f1f7-98b5-11cf-bb82-00aa00bdce0b}");

    static public IHTMLFormElement attemptCast(IUnknown unk) throws ComException {
        // OleTools.attemptCast decides how a failed query is reported; this method only maps a
        // zero address to null.
        final int cast = OleTools.attemptCast(unk, IID_IHTMLFormElement);
        return (cast != 0) ? new IHTMLFormElement(cast) : null;
    }

    static public IHTMLFormElement cast(IUnknown unk) throws ComException {
        // A null argument returns null before any native call is made.
        if (unk == null)
            return null;
        int[] pRetVal = new int[1];
        // Unlike attemptCast, the QueryInterface status goes through expectSuccess here. Under COM
        // rules, a successful query hands back a counted reference that the returned wrapper's
        // owner must release.
        CoreOlePlugin.expectSuccess(unk.QueryInterface(IID_IHTMLFormElement, pRetVal));
        return (pRetVal[0] != 0) ? new IHTMLFormElement(pRetVal[0]) : null;
    }
}
