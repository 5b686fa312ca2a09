/*
 * Wraps a COM interface pointer for a document's selection object, letting callers create a range
 * from it, empty or clear it, and read its type string through fixed vtable slots. createRange and
 * getType check the HRESULT with CoreOlePlugin.expectSuccess, while empty and clear return it
 * unchecked. The cast helpers obtain the interface by IID_IHTMLSelectionObject.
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
 * An object representation of the selection collection of the body of an HTML document.
 */
public class IHTMLSelectionObject extends IDispatch {

    public IHTMLSelectionObject(final int ptr) {
        super(ptr);
    }

    public IDispatch createRange() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */7, getAddress(), retVal));
        if (retVal[0] != 0) {
            // The range comes back as a plain IDispatch, so callers use an interface's cast or
            // attemptCast to reach its specific methods.
            return new IDispatch(retVal[0]);
        }
        return null;
    }

    public int empty() {
        return COM.VtblCall( /* idx */8, getAddress());
    }

    public int clear() {
        return COM.VtblCall( /* idx */9, getAddress());
    }

    public String getType() throws ComException {
        final int[] retVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */10, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            // Runs after the type string has been copied into a Java String, and does nothing if
            // retVal[0] was left at 0.
            COM.SysFreeString(retVal[0]);
        }
    }

    /**
     * 3050f25A-98b5-11cf-bb82-00aa00bdce0b
     */
    public static final GUID IID_IHTMLSelectionObject =
            CoreOlePlugin.stringToGuid("{3050f25A-98b5-11cf-bb82-00aa00bdce0b}");

    public static IHTMLSelectionObject attemptCast(final IUnknown src) throws ComException {
        final int rif = OleTools.attemptCast(src, IID_IHTMLSelectionObject);
        if (rif != 0) {
            return new IHTMLSelectionObject(rif);
        }
        return null;
    }

    /**
     * A null src is returned as null without any query.
     */
    public static IHTMLSelectionObject cast(final IUnknown src) throws ComException {
        if (src == null) {
            return null;
        }
        final int[] result = new int[1];
        CoreOlePlugin.expectSuccess(src.QueryInterface(IID_IHTMLSelectionObject, result));
        if (result[0] != 0) {
            return new IHTMLSelectionObject(result[0]);
        }
        return null;
    }

}
