/*
 * Wraps a COM interface pointer for a document selection, exposing its anchor and focus positions,
 * collapse operations and list of ranges through fixed vtable slots. Node and range results come
 * back as raw interface pointers wrapped in IHTMLDOMNode or IHTMLDOMRange, or as null when the
 * pointer is zero. Methods that take a node or range pass its address, or 0 for null, and return
 * the HRESULT unchecked. Property getters check it with CoreOlePlugin.expectSuccess first.
 */
package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

public class IHTMLSelection extends IDispatch {

    public IHTMLSelection(final int ptr) {
        super(ptr);
    }

    public IHTMLDOMNode getAnchorNode() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */7, getAddress(), retVal));
        // A zero pointer becomes null rather than a wrapper around address 0; a nonzero pointer is
        // an out-parameter reference that, under COM rules, the caller takes over.
        if (retVal[0] != 0) {
            return new IHTMLDOMNode(retVal[0]);
        }
        return null;
    }

    public int getAnchorOffset() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */8, getAddress(), retVal));
        return retVal[0];
    }

    public IHTMLDOMNode getFocusNode() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */9, getAddress(), retVal));
        if (retVal[0] != 0) {
            return new IHTMLDOMNode(retVal[0]);
        }
        return null;
    }

    public int getFocusOffset() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */10, getAddress(), retVal));
        return retVal[0];
    }

    public boolean getIsCollapsed() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */11, getAddress(), retVal));
        // Nonzero means collapsed, so a VARIANT_BOOL true of -1 maps to true.
        return retVal[0] != 0;
    }

    public int collapse(final IDispatch parentNode, final int offset) {
        // A null parentNode is sent as a 0 pointer, and the offset is passed by value after it.
        return COM.VtblCall( /* idx */12, getAddress(),
                parentNode != null ? parentNode.getAddress() : 0,
                offset);
    }

    public int collapseToStart() {
        return COM.VtblCall( /* idx */13, getAddress());
    }

    public int collapseToEnd() {
        return COM.VtblCall( /* idx */14, getAddress());
    }

    public int selectAllChildren(final IDispatch parentNode) {
        return COM.VtblCall( /* idx */15, getAddress(),
                parentNode != null ? parentNode.getAddress() : 0);
    }

    public int deleteFromDocument() {
        return COM.VtblCall( /* idx */16, getAddress());
    }

    public int getRangeCount() throws ComException {
        final int[] retVal = new int[1];
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */17, getAddress(), retVal));
        return retVal[0];
    }

    public IHTMLDOMRange getRangeAt(final int index) throws ComException {
        final int[] retVal = new int[1];
        // The index is passed by value ahead of the out-parameter and is not checked here before
        // the call; getRangeCount gives the number of ranges.
        CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */18, getAddress(), index, retVal));
        if (retVal[0] != 0) {
            return new IHTMLDOMRange(retVal[0]);
        }
        return null;
    }

    public int addRange(final IDispatch range) {
        // Only the range's address is passed, and the Java wrapper stays with the caller.
        return COM.VtblCall( /* idx */19, getAddress(),
                range != null ? range.getAddress() : 0);
    }

    public int removeRange(final IDispatch range) {
        return COM.VtblCall( /* idx */20, getAddress(),
                range != null ? range.getAddress() : 0);
    }

    public int removeAllRanges() {
        return COM.VtblCall( /* idx */21, getAddress());
    }

    /**
     * Not Object.toString: it is an explicit COM call that may throw ComException and frees the
     * returned BSTR after copying it.
     */
    public String TOSTRING() throws ComException {
        final int[] retVal = new int[1];
        try {
            CoreOlePlugin.expectSuccess(COM.VtblCall( /* idx */22, getAddress(), retVal));
            return OleTools.fromBSTR(retVal[0]);
        } finally {
            COM.SysFreeString(retVal[0]);
        }
    }

    /**
     * 305104b6-98b5-11cf-bb82-00aa00bdce0b
     */
    public static final GUID IID_IHTMLSelection =
            CoreOlePlugin.stringToGuid("{305104b6-98b5-11cf-bb82-00aa00bdce0b}");

    public static IHTMLSelection attemptCast(final IUnknown src) throws ComException {
        final int rif = OleTools.attemptCast(src, IID_IHTMLSelection);
        if (rif != 0) {
            return new IHTMLSelection(rif);
        }
        return null;
    }

    /**
     * A null src returns null without calling QueryInterface, and a failing query goes through
     * expectSuccess before the pointer is checked.
     */
    public static IHTMLSelection cast(final IUnknown src) throws ComException {
        if (src == null) {
            return null;
        }
        final int[] result = new int[1];
        CoreOlePlugin.expectSuccess(src.QueryInterface(IID_IHTMLSelection, result));
        if (result[0] != 0) {
            return new IHTMLSelection(result[0]);
        }
        return null;
    }

}
