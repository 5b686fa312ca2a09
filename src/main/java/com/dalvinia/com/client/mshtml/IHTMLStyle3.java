/*
 * Wraps a COM interface pointer that exposes five string style properties, each as a setter and
 * getter on adjacent vtable slots. Setters pass a temporary BSTR, always free it, and return the
 * unchecked HRESULT. Getters check the HRESULT through expectSuccess, copy the returned BSTR into
 * a String, and free it in finally. Instances come from the static cast helpers, which query an
 * IUnknown for this interface's ID.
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
 * Holds no state beyond the inherited interface pointer used by every call.
 */
public class IHTMLStyle3 extends IDispatch {
    public IHTMLStyle3(int address) {
        super(address);
    }

    // method setLayoutFlow
    public int setLayoutFlow(String pLayoutFlow) {
        int ret;
        int pLayoutFlowAddress = OleTools.toBSTR(pLayoutFlow);
        try {
            // Slot 7 follows the seven inherited IUnknown and IDispatch slots. The HRESULT
            // returned here is never checked inside this method.
            ret = COM.VtblCall(7, this.getAddress(), pLayoutFlowAddress);
        } finally {
            COM.SysFreeString(pLayoutFlowAddress);
        }
        return ret;
    }

    // method getLayoutFlow
    public String getLayoutFlow() throws ComException {
        String pLayoutFlow;
        int[] pLayoutFlowData = new int[1];
        try {
            // The getter sits at slot 8, one past its setter, as in every pair in this class.
            int ret = COM.VtblCall(8, this.getAddress(), pLayoutFlowData);
            CoreOlePlugin.expectSuccess(ret);
            pLayoutFlow = OleTools.fromBSTR(pLayoutFlowData[0]);
        } finally {
            COM.SysFreeString(pLayoutFlowData[0]);
        }
        return pLayoutFlow;
    }

    // method setWordWrap
    public int setWordWrap(String pWordWrap) {
        int ret;
        int pWordWrapAddress = OleTools.toBSTR(pWordWrap);
        try {
            // Slots jump from 8 to 11 because each wrapper uses its method's position in the
            // native vtable.
            ret = COM.VtblCall(11, this.getAddress(), pWordWrapAddress);
        } finally {
            COM.SysFreeString(pWordWrapAddress);
        }
        return ret;
    }

    // method getWordWrap
    public String getWordWrap() throws ComException {
        String pWordWrap;
        int[] pWordWrapData = new int[1];
        try {
            int ret = COM.VtblCall(12, this.getAddress(), pWordWrapData);
            CoreOlePlugin.expectSuccess(ret);
            pWordWrap = OleTools.fromBSTR(pWordWrapData[0]);
        } finally {
            COM.SysFreeString(pWordWrapData[0]);
        }
        return pWordWrap;
    }

    // method setTextUnderlinePosition
    public int setTextUnderlinePosition(String pTextUnderlinePos) {
        int ret;
        int pTextUnderlinePosAddress = OleTools.toBSTR(pTextUnderlinePos);
        try {
            ret = COM.VtblCall(13, this.getAddress(), pTextUnderlinePosAddress);
        } finally {
            COM.SysFreeString(pTextUnderlinePosAddress);
        }
        return ret;
    }

    // method getTextUnderlinePosition
    public String getTextUnderlinePosition() throws ComException {
        String pTextUnderlinePos;
        int[] pTextUnderlinePosData = new int[1];
        try {
            int ret = COM.VtblCall(14, this.getAddress(), pTextUnderlinePosData);
            // A failing HRESULT becomes ComException before fromBSTR runs, and the finally block
            // still frees the out slot.
            CoreOlePlugin.expectSuccess(ret);
            pTextUnderlinePos = OleTools.fromBSTR(pTextUnderlinePosData[0]);
        } finally {
            COM.SysFreeString(pTextUnderlinePosData[0]);
        }
        return pTextUnderlinePos;
    }

    // method setWritingMode
    public int setWritingMode(String pWritingMode) {
        int ret;
        int pWritingModeAddress = OleTools.toBSTR(pWritingMode);
        try {
            // Numbering jumps to 31 here; the call pattern is unchanged.
            ret = COM.VtblCall(31, this.getAddress(), pWritingModeAddress);
        } finally {
            COM.SysFreeString(pWritingModeAddress);
        }
        return ret;
    }

    // method getWritingMode
    public String getWritingMode() throws ComException {
        String pWritingMode;
        int[] pWritingModeData = new int[1];
        try {
            int ret = COM.VtblCall(32, this.getAddress(), pWritingModeData);
            CoreOlePlugin.expectSuccess(ret);
            pWritingMode = OleTools.fromBSTR(pWritingModeData[0]);
        } finally {
            COM.SysFreeString(pWritingModeData[0]);
        }
        return pWritingMode;
    }

    // method setTextAlignLast
    public int setTextAlignLast(String pTextAlignLast) {
        int ret;
        int pTextAlignLastAddress = OleTools.toBSTR(pTextAlignLast);
        try {
            ret = COM.VtblCall(33, this.getAddress(), pTextAlignLastAddress);
        } finally {
            COM.SysFreeString(pTextAlignLastAddress);
        }
        return ret;
    }

    // method getTextAlignLast
    public String getTextAlignLast() throws ComException {
        String pTextAlignLast;
        int[] pTextAlignLastData = new int[1];
        try {
            int ret = COM.VtblCall(34, this.getAddress(), pTextAlignLastData);
            CoreOlePlugin.expectSuccess(ret);
            // The BSTR is converted before the finally block frees it, so the returned String does
            // not depend on freed memory.
            pTextAlignLast = OleTools.fromBSTR(pTextAlignLastData[0]);
        } finally {
            COM.SysFreeString(pTextAlignLastData[0]);
        }
        return pTextAlignLast;
    }

    /**
     * Parsed once at class load; both cast helpers query for this ID.
     */
    public static final GUID IID_IHTMLStyle3 = CoreOlePlugin.stringToGuid("{3050f656-98b5-11cf-bb82-00aa00bdce0b}");

    /**
     * Returns null when OleTools.attemptCast yields 0, instead of wrapping address 0.
     */
    public static IHTMLStyle3 attemptCast(IUnknown iUnknown) throws ComException {
        int newAddress = OleTools.attemptCast(iUnknown, IID_IHTMLStyle3);
        return (newAddress != 0) ? new IHTMLStyle3(newAddress) : null;
    }

    /**
     * Returns null for null input, throws ComException if QueryInterface fails, and returns null
     * if it succeeds with a zero pointer.
     */
    public static IHTMLStyle3 cast(IUnknown iUnknown) throws ComException {
        if (iUnknown == null)
            return null;
        int[] ppvObjectData = new int[1];
        int queryInterfaceRet = iUnknown.QueryInterface(IID_IHTMLStyle3, ppvObjectData);
        CoreOlePlugin.expectSuccess(queryInterfaceRet);
        return (ppvObjectData[0] != 0) ? new IHTMLStyle3(ppvObjectData[0]) : null;
    }
}
