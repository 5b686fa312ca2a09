/*
 * Extends the IWebBrowser wrapper with the application-level slots 32 to 50, using the same
 * conventions. Quit and setStatusText return the raw HRESULT, while the getters check the status
 * with CoreOlePlugin.expectSuccess before converting their out slot. String getters convert the
 * returned BSTR and free it in a finally block. setStatusText frees the BSTR it creates for its
 * call. attemptCast and cast use IID_IWebBrowserApp.
 */
package com.dalvinia.com.client.shdocvw;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IWebBrowserApp
    extends IWebBrowser
{
    public IWebBrowserApp(int address)
    {
        super(address);
    }

    /**
     * Slot 32; the status is returned to the caller rather than checked.
     */
    public int Quit()
    {
        return COM.VtblCall(32, getAddress());
    }

    public String getName()
        throws ComException
    {
        final int[] sName = new int[1];

        // The conversion runs before the finally block frees the BSTR; getFullName, getPath and
        // getStatusText repeat this on slots 38, 39 and 44.
        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(36, getAddress(), sName));
            return OleTools.fromBSTR(sName[0]);
        }
        finally
        {
            COM.SysFreeString(sName[0]);
        }
    }

    public String getFullName()
        throws ComException
    {
        final int[] sName = new int[1];

        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(38, getAddress(), sName));
            return OleTools.fromBSTR(sName[0]);
        }
        finally
        {
            COM.SysFreeString(sName[0]);
        }
    }

    public String getPath()
        throws ComException
    {
        final int[] sPath = new int[1];

        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(39, getAddress(), sPath));
            return OleTools.fromBSTR(sPath[0]);
        }
        finally
        {
            COM.SysFreeString(sPath[0]);
        }
    }

    /**
     * Any non-zero out value, such as -1, reads as true; getStatusBar, getMenuBar and
     * getFullScreen read slots 42, 48 and 50 the same way.
     */
    public boolean getVisible()
        throws ComException
    {
        final int[] pBool = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(40, getAddress(), pBool));
        return pBool[0] != 0;
    }

    public boolean getStatusBar()
        throws ComException
    {
        final int[] pBool = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(42, getAddress(), pBool));
        return pBool[0] != 0;
    }

    public String getStatusText()
        throws ComException
    {
        final int[] pbstr = new int[1];

        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(44, getAddress(), pbstr));
            return OleTools.fromBSTR(pbstr[0]);
        }
        finally
        {
            COM.SysFreeString(pbstr[0]);
        }
    }

    /**
     * The string is converted to a BSTR that is passed by value on slot 45 and freed in the
     * finally block once the call returns, so the callee only borrows it.
     */
    public int setStatusText(String psz)
    {
        final int bstr = OleTools.toBSTR(psz);

        try
        {
            return COM.VtblCall(45, getAddress(), bstr);
        }
        finally
        {
            COM.SysFreeString(bstr);
        }
    }

    public boolean getMenuBar()
        throws ComException
    {
        final int[] pBool = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(48, getAddress(), pBool));
        return pBool[0] != 0;
    }

    public boolean getFullScreen()
        throws ComException
    {
        final int[] pBool = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(50, getAddress(), pBool));
        return pBool[0] != 0;
    }

    public static final GUID IID_IWebBrowserApp =
        CoreOlePlugin.stringToGuid("{0002DF05-0000-0000-C000-000000000046}");

    public static IWebBrowserApp attemptCast(IUnknown iface)
        throws ComException
    {
        final int pPtr = OleTools.attemptCast(iface, IID_IWebBrowserApp);
        return pPtr != 0 ? new IWebBrowserApp(pPtr) : null;
    }

    /**
     * A null argument gives null without a query; otherwise the QueryInterface status is checked
     * before a non-zero pointer is wrapped.
     */
    public static IWebBrowserApp cast(IUnknown iface)
        throws ComException
    {
        if (iface == null) return null;
        final int[] pPtr = new int[1];

        CoreOlePlugin.expectSuccess(
            iface.QueryInterface(IID_IWebBrowserApp, pPtr));
        return pPtr[0] != 0 ? new IWebBrowserApp(pPtr[0]) : null;
    }
}
