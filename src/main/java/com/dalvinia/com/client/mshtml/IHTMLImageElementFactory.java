/*
 * Wraps a raw COM pointer for an image element factory without exposing any of its methods. It
 * carries only the interface ID and the two static helpers that obtain the wrapper from an
 * IUnknown, and these yield null when the query produces no pointer.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLImageElementFactory extends IDispatch {
    public IHTMLImageElementFactory(final int dispatch) {
        super(dispatch);
    }

    final static public GUID IID_IHTMLImageElementFactory =
        CoreOlePlugin.stringToGuid("{3050f38e-98b5-11cf-bb82-00aa00bdce0b}");

    static public IHTMLImageElementFactory attemptCast(IUnknown unk) throws ComException {
        // Only a zero result maps to null; any other address is wrapped as is, with no further
        // query.
        final int cast = OleTools.attemptCast(unk, IID_IHTMLImageElementFactory);
        return (cast != 0) ? new IHTMLImageElementFactory(cast) : null;
    }

    static public IHTMLImageElementFactory cast(IUnknown unk) throws ComException {
        if (unk == null)
            return null;
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(unk.QueryInterface(IID_IHTMLImageElementFactory, pRetVal));
        return (pRetVal[0] != 0) ? new IHTMLImageElementFactory(pRetVal[0]) : null;
    }
}
