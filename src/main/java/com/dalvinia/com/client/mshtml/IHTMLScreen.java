/*
 * Wraps a COM interface pointer for display device information. It reads properties such as colour
 * depth, size and available area, and sets the buffer depth and update interval, each through a
 * fixed vtable slot. Getters check the HRESULT via CoreOlePlugin.expectSuccess before returning
 * the out-parameter, while the two setters return the HRESULT unchecked. The cast helpers obtain
 * the interface from an IUnknown by IID_IHTMLScreen.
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
 * Display device information.
 */
public class IHTMLScreen extends IDispatch {

    public IHTMLScreen(final int ptr) {
        super(ptr);
    }

    public int getColorDepth() throws ComException {
        final int[] retVal = new int[1];
        // Numeric getters use a one-element array as the out-parameter and return its value as
        // reported, with no unit conversion.
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */7, getAddress(), retVal));
        return retVal[0];
    }

    public int setBufferDepth(final int param) {
        // Returns the HRESULT rather than throwing, so callers must test it themselves to learn
        // whether the value was rejected.
        return COM.VtblCall( /* idx */8, getAddress(), param);
    }

    public int getBufferDepth() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */9, getAddress(), retVal));
        return retVal[0];
    }

    public int getWidth() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */10, getAddress(), retVal));
        return retVal[0];
    }

    public int getHeight() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */11, getAddress(), retVal));
        return retVal[0];
    }

    public int setUpdateInterval(final int param) {
        return COM.VtblCall( /* idx */12, getAddress(), param);
    }

    public int getUpdateInterval() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */13, getAddress(), retVal));
        return retVal[0];
    }

    public int getAvailHeight() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */14, getAddress(), retVal));
        return retVal[0];
    }

    public int getAvailWidth() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */15, getAddress(), retVal));
        return retVal[0];
    }

    public boolean getFontSmoothingEnabled() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */16, getAddress(), retVal));
        // Any nonzero value counts as true, which covers a VARIANT_BOOL true of -1 as well as 1.
        return retVal[0] != 0;
    }

    /**
     * 3050f35c-98b5-11cf-bb82-00aa00bdce0b
     */
    public static final GUID IID_IHTMLScreen =
            CoreOlePlugin.stringToGuid("{3050f35c-98b5-11cf-bb82-00aa00bdce0b}");

    /**
     * A zero pointer from OleTools.attemptCast surfaces as null, so a missing interface is
     * reported by the return value.
     */
    public static IHTMLScreen attemptCast(final IUnknown src) throws ComException {
        final int rif = OleTools.attemptCast(src, IID_IHTMLScreen);
        if (rif != 0) {
            return new IHTMLScreen(rif);
        }
        return null;
    }

    /**
     * Unlike attemptCast, the QueryInterface HRESULT is passed to expectSuccess, so a failing
     * query goes through its error handling before any null check.
     */
    public static IHTMLScreen cast(final IUnknown src) throws ComException {
        if (src == null) {
            return null;
        }
        final int[] result = new int[1];
        CoreOlePlugin.expectSuccess(src.QueryInterface(IID_IHTMLScreen, result));
        if (result[0] != 0) {
            return new IHTMLScreen(result[0]);
        }
        return null;
    }

}
