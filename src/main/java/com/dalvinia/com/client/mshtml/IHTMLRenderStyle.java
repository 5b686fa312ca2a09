/*
 * Wraps a COM interface pointer for an element's rendering style and exposes its properties as
 * typed Java calls on fixed vtable slots. Each string property is a setter and getter pair on
 * adjacent slots. Setters pass the native call a string built by OleTools.toBSTR and free it
 * afterwards. Getters read a BSTR out-parameter, copy it into a Java String and free it. Setters
 * return the raw HRESULT unchecked, while getters pass it to CoreOlePlugin.expectSuccess before
 * reading the result.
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
 * HTML rendering information for a single element.
 */
public class IHTMLRenderStyle extends IDispatch {

    /**
     * ptr is the raw interface address; every vtable call is made against it through getAddress().
     */
    public IHTMLRenderStyle(final int ptr) {
        super(ptr);
    }

    public int setTextLineThroughStyle(final String p) {
        // The native string exists only for this call, and the finally block frees it even if
        // VtblCall throws, so the callee gets no lasting ownership of it.
        final int p_addr = OleTools.toBSTR(p);
        try {
            // Slot 7 is the first after the seven IUnknown and IDispatch methods (slots 0 to 6),
            // so the interface's own properties start here.
            return COM.VtblCall( /* idx */7, getAddress(), p_addr);
        } finally {
            COM.SysFreeString(p_addr);
        }
    }

    public String getTextLineThroughStyle() throws ComException {
        final int[] retVal = new int[1];
        try {
            // retVal[0] starts at 0; if the call leaves it untouched, SysFreeString on a null BSTR
            // does nothing, so the finally block is harmless on the error path.
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */8, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            // The BSTR has already been copied into a Java String by fromBSTR, so the returned
            // value outlives this free.
            COM.SysFreeString(retVal[0]);
        }
    }

    public int setTextUnderlineStyle(final String p) {
        final int p_addr = OleTools.toBSTR(p);
        try {
            return COM.VtblCall( /* idx */9, getAddress(), p_addr);
        } finally {
            COM.SysFreeString(p_addr);
        }
    }

    public String getTextUnderlineStyle() throws ComException {
        final int[] retVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */10, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            COM.SysFreeString(retVal[0]);
        }
    }

    public int setTextEffect(final String p) {
        final int p_addr = OleTools.toBSTR(p);
        try {
            return COM.VtblCall( /* idx */11, getAddress(), p_addr);
        } finally {
            COM.SysFreeString(p_addr);
        }
    }

    public String getTextEffect() throws ComException {
        final int[] retVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */12, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            COM.SysFreeString(retVal[0]);
        }
    }

    public int setRenderingPriority(final int p) {
        // Integer properties are passed by value, so unlike the string setters there is no
        // allocation to clean up.
        return COM.VtblCall( /* idx */19, getAddress(), p);
    }

    public int getRenderingPriority() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */20, getAddress(), retVal));
        return retVal[0];
    }

    public int setDefaultTextSelection(final String p) {
        final int p_addr = OleTools.toBSTR(p);
        try {
            return COM.VtblCall( /* idx */21, getAddress(), p_addr);
        } finally {
            COM.SysFreeString(p_addr);
        }
    }

    public String getDefaultTextSelection() throws ComException {
        final int[] retVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */22, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            COM.SysFreeString(retVal[0]);
        }
    }

    public int setTextDecoration(final String p) {
        final int p_addr = OleTools.toBSTR(p);
        try {
            return COM.VtblCall( /* idx */23, getAddress(), p_addr);
        } finally {
            COM.SysFreeString(p_addr);
        }
    }

    public String getTextDecoration() throws ComException {
        final int[] retVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */24, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            COM.SysFreeString(retVal[0]);
        }
    }

    /**
     * 3050f6ae-98b5-11cf-bb82-00aa00bdce0b
     */
    public static final GUID IID_IHTMLRenderStyle =
            CoreOlePlugin.stringToGuid("{3050f6ae-98b5-11cf-bb82-00aa00bdce0b}");

    /**
     * Delegates the query to OleTools.attemptCast and maps a zero pointer to null instead of
     * wrapping address 0.
     */
    public static IHTMLRenderStyle attemptCast(final IUnknown src) throws ComException {
        final int rif = OleTools.attemptCast(src, IID_IHTMLRenderStyle);
        if (rif != 0) {
            return new IHTMLRenderStyle(rif);
        }
        return null;
    }

    /**
     * A null src yields null; otherwise the QueryInterface HRESULT goes through expectSuccess
     * before the out pointer is wrapped, and a zero pointer still yields null.
     */
    public static IHTMLRenderStyle cast(final IUnknown src) throws ComException {
        if (src == null) {
            return null;
        }
        final int[] result = new int[1];
        CoreOlePlugin.expectSuccess(src.QueryInterface(IID_IHTMLRenderStyle, result));
        if (result[0] != 0) {
            return new IHTMLRenderStyle(result[0]);
        }
        return null;
    }

}
