/*
 * Wraps a COM interface pointer with a single string style property, set and read through vtable
 * slots 7 and 8. The setter returns the raw HRESULT, while the getter throws ComException on
 * failure and always frees the BSTR it receives. The static helpers build an instance from an
 * IUnknown.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLStyle4 extends IDispatch {
    public IHTMLStyle4(int address) {
        super(address);
    }

    // method setTextOverflow
    public int setTextOverflow(String pTextOverflow) {
        int ret;
        int pTextOverflowAddress = OleTools.toBSTR(pTextOverflow);
        try {
            // Slot 7 is the first slot after the inherited IUnknown and IDispatch slots; the BSTR
            // is freed even if this call throws.
            ret = COM.VtblCall(7, this.getAddress(), pTextOverflowAddress);
        } finally {
            COM.SysFreeString(pTextOverflowAddress);
        }
        return ret;
    }

    // method getTextOverflow
    public String getTextOverflow() throws ComException {
        String pTextOverflow;
        int[] pTextOverflowData = new int[1];
        try {
            int ret = COM.VtblCall(8, this.getAddress(), pTextOverflowData);
            CoreOlePlugin.expectSuccess(ret);
            // Runs only after expectSuccess passes, copying the text before the BSTR is freed.
            pTextOverflow = OleTools.fromBSTR(pTextOverflowData[0]);
        } finally {
            COM.SysFreeString(pTextOverflowData[0]);
        }
        return pTextOverflow;
    }

    /**
     * Interface ID parsed once at class load and used by both cast helpers.
     */
    public static final GUID IID_IHTMLStyle4 = CoreOlePlugin.stringToGuid("{3050f816-98b5-11cf-bb82-00aa00bdce0b}");

    public static IHTMLStyle4 attemptCast(IUnknown iUnknown) throws ComException {
        int newAddress = OleTools.attemptCast(iUnknown, IID_IHTMLStyle4);
        return (newAddress != 0) ? new IHTMLStyle4(newAddress) : null;
    }

    /**
     * Null input gives null; a failed QueryInterface throws ComException; a zero result pointer
     * gives null.
     */
    public static IHTMLStyle4 cast(IUnknown iUnknown) throws ComException {
        if (iUnknown == null)
            return null;
        int[] ppvObjectData = new int[1];
        int queryInterfaceRet = iUnknown.QueryInterface(IID_IHTMLStyle4, ppvObjectData);
        CoreOlePlugin.expectSuccess(queryInterfaceRet);
        return (ppvObjectData[0] != 0) ? new IHTMLStyle4(ppvObjectData[0]) : null;
    }
}
