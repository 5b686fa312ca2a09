/*
 * Wraps a COM interface pointer for a collection of style sheets and reads its element count from
 * vtable slot 7. A failing HRESULT throws ComException. The static helpers obtain an instance from
 * an IUnknown through this interface's ID.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLStyleSheetsCollection extends IDispatch {
    public IHTMLStyleSheetsCollection(int address) {
        super(address);
    }

    // method getLength
    public int getLength() throws ComException {
        int plData[] = new int[1];
        // plData is the out slot the callee fills with the count; slot 7 is the first after the
        // seven inherited slots.
        int ret = COM.VtblCall(7, this.getAddress(), plData);
        CoreOlePlugin.expectSuccess(ret);
        // Reached only after expectSuccess, so the value is the count reported by a successful
        // call, e.g. 0 for a document without style sheets.
        return plData[0];
    }

    public static final GUID IID_IHTMLStyleSheetsCollection = CoreOlePlugin
            .stringToGuid("{3050f37e-98b5-11cf-bb82-00aa00bdce0b}");

    public static IHTMLStyleSheetsCollection attemptCast(IUnknown iUnknown) throws ComException {
        int newAddress = OleTools.attemptCast(iUnknown, IID_IHTMLStyleSheetsCollection);
        return (newAddress != 0) ? new IHTMLStyleSheetsCollection(newAddress) : null;
    }

    /**
     * Null input gives null, a failed QueryInterface throws ComException, and a zero pointer gives
     * null rather than a wrapper around address 0.
     */
    public static IHTMLStyleSheetsCollection cast(IUnknown iUnknown) throws ComException {
        if (iUnknown == null)
            return null;
        int[] ppvObjectData = new int[1];
        int queryInterfaceRet = iUnknown.QueryInterface(IID_IHTMLStyleSheetsCollection, ppvObjectData);
        CoreOlePlugin.expectSuccess(queryInterfaceRet);
        return (ppvObjectData[0] != 0) ? new IHTMLStyleSheetsCollection(ppvObjectData[0]) : null;
    }
}
