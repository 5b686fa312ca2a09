/*
 * Extends IWebBrowserApp with read access to boolean properties on the odd vtable slots 57 to 69.
 * Each getter reads into a one-int out slot, checks the status with CoreOlePlugin.expectSuccess,
 * and reports any non-zero value as true. The static attemptCast and cast methods turn another
 * interface into this wrapper using IID_IWebBrowser2, and return null when no pointer comes back.
 */
package com.dalvinia.com.client.shdocvw;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IWebBrowser2
    extends IWebBrowserApp
{
    /**
     * The address must already be an IWebBrowser2 pointer; the inherited wrapper methods call
     * their lower slots on this same pointer.
     */
    public IWebBrowser2(int address)
    {
        super(address);
    }

    /**
     * A VARIANT_BOOL true arrives as -1 and an untouched slot stays 0, so the non-zero test maps
     * them to true and false; the other getters repeat this on slots 59 to 69.
     */
    public boolean getOffline()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(57, getAddress(), pb));
        return pb[0] != 0;
    }

    public boolean getSilent()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(59, getAddress(), pb));
        return pb[0] != 0;
    }

    public boolean getRegisterAsBrowser()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(61, getAddress(), pb));
        return pb[0] != 0;
    }

    public boolean getRegisterAsDropTarget()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(63, getAddress(), pb));
        return pb[0] != 0;
    }

    public boolean getTheaterMode()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(65, getAddress(), pb));
        return pb[0] != 0;
    }

    public boolean getAddressBar()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(67, getAddress(), pb));
        return pb[0] != 0;
    }

    public boolean getResizable()
        throws ComException
    {
        final int[] pb = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(69, getAddress(), pb));
        return pb[0] != 0;
    }

    public static final GUID IID_IWebBrowser2 =
        CoreOlePlugin.stringToGuid("{D30C1661-CDAF-11d0-8A3E-00C04FC9E26E}");

    public static IWebBrowser2 attemptCast(IUnknown iface)
        throws ComException
    {
        final int pPtr = OleTools.attemptCast(iface, IID_IWebBrowser2);
        return pPtr != 0 ? new IWebBrowser2(pPtr) : null;
    }

    /**
     * A null argument returns null with no query; otherwise the QueryInterface status is passed to
     * expectSuccess before a non-zero pointer is wrapped.
     */
    public static IWebBrowser2 cast(IUnknown iface)
        throws ComException
    {
        if (iface == null) return null;
        final int[] pPtr = new int[1];

        CoreOlePlugin.expectSuccess(
            iface.QueryInterface(IID_IWebBrowser2, pPtr));
        return pPtr[0] != 0 ? new IWebBrowser2(pPtr[0]) : null;
    }
}
