/*
 * Wraps a raw COM pointer for a frames collection and exposes only its length. The length is read
 * from vtable slot 8, and the status is passed to CoreOlePlugin.expectSuccess. The two static
 * helpers obtain the wrapper from an IUnknown by querying IID_IHTMLFramesCollection2, and return
 * null when no pointer comes back.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLFramesCollection2 extends IDispatch {
    public IHTMLFramesCollection2(final int dispatch) {
        super(dispatch);
    }

    public int getLength() throws ComException {
        int[] pRetVal = new int[1];
        // The count is written into the one-element array and returned unchanged once the status
        // has passed expectSuccess.
        CoreOlePlugin.expectSuccess(COM.VtblCall(8,
                getAddress(), pRetVal));
        return pRetVal[0];
    }

    final static public GUID IID_IHTMLFramesCollection2 =
        CoreOlePlugin.stringToGuid("{332c4426-26cb-11d0-b483-00c04fd90119}");

    static public IHTMLFramesCollection2 attemptCast(IUnknown unk) throws ComException {
        final int cast = OleTools.attemptCast(unk, IID_IHTMLFramesCollection2);
        return (cast != 0) ? new IHTMLFramesCollection2(cast) : null;
    }

    static public IHTMLFramesCollection2 cast(IUnknown unk) throws ComException {
        // cast differs from attemptCast in two ways: it accepts null, and it routes the query
        // status through expectSuccess.
        if (unk == null)
            return null;
        int[] pRetVal = new int[1];
        CoreOlePlugin.expectSuccess(unk.QueryInterface(IID_IHTMLFramesCollection2, pRetVal));
        return (pRetVal[0] != 0) ? new IHTMLFramesCollection2(pRetVal[0]) : null;
    }
}
