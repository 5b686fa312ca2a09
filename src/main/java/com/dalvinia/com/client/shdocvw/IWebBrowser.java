/*
 * Wraps a native COM interface pointer and calls its methods by fixed vtable slot through
 * COM.VtblCall, beginning at slot 7, just after the seven inherited IUnknown and IDispatch
 * methods. Commands return the raw HRESULT. Getters pass a one-element int array as the out
 * parameter, check the status with CoreOlePlugin.expectSuccess, and then convert that slot to an
 * IDispatch, boolean, int or String. Subclasses continue the slot numbering, and attemptCast and
 * cast obtain the pointer through IID_IWebBrowser.
 */
package com.dalvinia.com.client.shdocvw;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IWebBrowser
    extends IDispatch
{
    /**
     * Wraps an existing pointer without any QueryInterface, so the address must already be for
     * this interface, as cast and attemptCast provide.
     */
    public IWebBrowser(int address)
    {
        super(address);
    }

    /**
     * The navigation commands on slots 7 to 10, 12 and 14 return the HRESULT unchecked, so a
     * failure is reported by the return value and never thrown.
     */
    public int GoBack()
    {
        return COM.VtblCall(7, getAddress());
    }

    public int GoForward()
    {
        return COM.VtblCall(8, getAddress());
    }

    public int GoHome()
    {
        return COM.VtblCall(9, getAddress());
    }

    public int GoSearch()
    {
        return COM.VtblCall(10, getAddress());
    }

    public int Refresh()
    {
        return COM.VtblCall(12, getAddress());
    }

    public int Stop()
    {
        return COM.VtblCall(14, getAddress());
    }

    public IDispatch getApplication()
        throws ComException
    {
        // The out slot starts at 0, so a call that leaves it unset yields null instead of a
        // wrapper around a zero address.
        final int[] ppUnk = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(15, getAddress(), ppUnk));
        return (ppUnk[0] != 0) ? new IDispatch(ppUnk[0]) : null;
    }

    /**
     * Same pattern as getApplication, on slot 16; getContainer and getDocument use slots 17 and
     * 18.
     */
    public IDispatch getParent()
        throws ComException
    {
        final int[] ppUnk = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(16, getAddress(), ppUnk));
        return (ppUnk[0] != 0) ? new IDispatch(ppUnk[0]) : null;
    }

    public IDispatch getContainer()
        throws ComException
    {
        final int[] ppUnk = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(17, getAddress(), ppUnk));
        return (ppUnk[0] != 0) ? new IDispatch(ppUnk[0]) : null;
    }

    public IDispatch getDocument()
        throws ComException
    {
        final int[] ppUnk = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(18, getAddress(), ppUnk));
        return (ppUnk[0] != 0) ? new IDispatch(ppUnk[0]) : null;
    }

    /**
     * Reads slot 19 into an int and reports any non-zero value, such as -1, as true.
     */
    public boolean getTopLevelContainer()
        throws ComException
    {
        final int[] ppUnk = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(19, getAddress(), ppUnk));
        return ppUnk[0] != 0;
    }

    public String getType()
        throws ComException
    {
        final int[] sType = new int[1];

        // The BSTR is converted to a Java String before the finally block frees it with
        // SysFreeString, so the result no longer depends on native memory.
        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(20, getAddress(), sType));
            return OleTools.fromBSTR(sType[0]);
        }
        finally
        {
            COM.SysFreeString(sType[0]);
        }
    }

    /**
     * Getters and setters pair on consecutive slots, from 21/22 through 27/28; the setters pass
     * the int by value and return the HRESULT unchecked.
     */
    public int getLeft()
        throws ComException
    {
        final int[] pl = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(21, getAddress(), pl));
        return pl[0];
    }

    public int setLeft(int l)
    {
        return COM.VtblCall(22, getAddress(), l);
    }

    public int getTop()
        throws ComException
    {
        final int[] pl = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(23, getAddress(), pl));
        return pl[0];
    }

    public int setTop(int l)
    {
        return COM.VtblCall(24, getAddress(), l);
    }

    public int getWidth()
        throws ComException
    {
        final int[] pl = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(25, getAddress(), pl));
        return pl[0];
    }

    public int setWidth(int w)
    {
        return COM.VtblCall(26, getAddress(), w);
    }

    public int getHeight()
        throws ComException
    {
        final int[] pl = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(27, getAddress(), pl));
        return pl[0];
    }

    public int setHeight(int h)
    {
        return COM.VtblCall(28, getAddress(), h);
    }

    public String getLocationName()
        throws ComException
    {
        final int[] sz = new int[1];

        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(29, getAddress(), sz));
            return OleTools.fromBSTR(sz[0]);
        }
        finally
        {
            COM.SysFreeString(sz[0]);
        }
    }

    public String getLocationURL()
        throws ComException
    {
        final int[] sz = new int[1];

        try
        {
            CoreOlePlugin.expectSuccess(COM.VtblCall(30, getAddress(), sz));
            return OleTools.fromBSTR(sz[0]);
        }
        finally
        {
            COM.SysFreeString(sz[0]);
        }
    }

    public boolean getBusy()
        throws ComException
    {
        final int[] pBool = new int[1];

        CoreOlePlugin.expectSuccess(COM.VtblCall(31, getAddress(), pBool));
        return pBool[0] != 0;
    }

    /**
     * Parsed once during class initialisation and shared by attemptCast and cast.
     */
    public static final GUID IID_IWebBrowser =
        CoreOlePlugin.stringToGuid("{EAB22AC1-30C1-11CF-A7EB-0000C05BAE0B}");

    /**
     * Delegates the query to OleTools.attemptCast and wraps the pointer it returns, giving null
     * when that pointer is 0.
     */
    public static IWebBrowser attemptCast(IUnknown iface)
        throws ComException
    {
        final int pPtr = OleTools.attemptCast(iface, IID_IWebBrowser);
        return pPtr != 0 ? new IWebBrowser(pPtr) : null;
    }

    /**
     * A null argument returns null without any query; otherwise the QueryInterface status goes
     * through CoreOlePlugin.expectSuccess before the pointer is read.
     */
    public static IWebBrowser cast(IUnknown iface)
        throws ComException
    {
        if (iface == null) return null;
        final int[] pPtr = new int[1];

        CoreOlePlugin.expectSuccess(
            iface.QueryInterface(IID_IWebBrowser, pPtr));
        return pPtr[0] != 0 ? new IWebBrowser(pPtr[0]) : null;
    }
}
