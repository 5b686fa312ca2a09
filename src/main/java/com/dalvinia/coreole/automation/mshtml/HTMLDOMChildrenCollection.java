/*
 * Wraps an MSHTML children collection through a single interface view and gives its length and its
 * items as HTMLDOMNode wrappers. The constructor AddRefs the view, and
 * getHTMLDOMChildrenCollection casts _dispatch lazily if the view is missing. dispose releases the
 * view, and clone adds a reference for the copy.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDOMChildrenCollection;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;

public class HTMLDOMChildrenCollection extends AutomationObject {
    private IHTMLDOMChildrenCollection _htmldomchildrencollection;

    /**
     * Takes over the caller's reference: dispatch is released whether the cast is wrapped, yields
     * null or throws.
     */
    static public HTMLDOMChildrenCollection attemptCastAndRelease(final IDispatch dispatch) throws ComException {
        if (dispatch == null) {
            return null;
        } else {
            try {
                IHTMLDOMChildrenCollection object = IHTMLDOMChildrenCollection.attemptCast(dispatch);
                return object != null ? new HTMLDOMChildrenCollection(object) : null;
            } finally {
                dispatch.Release();
            }
        }
    }

    static public HTMLDOMChildrenCollection attemptCast(final AutomationObject object) throws ComException {
        if (object == null) {
            return null;
        } else {
            return attemptCastAndRelease(object.getDispatch());
        }
    }

    protected HTMLDOMChildrenCollection(final IHTMLDOMChildrenCollection object) {
        super(object);
        _htmldomchildrencollection = object;
        _htmldomchildrencollection.AddRef();
    }

    IHTMLDOMChildrenCollection getHTMLDOMChildrenCollection() throws ComException {
        if (_htmldomchildrencollection == null) {
            _htmldomchildrencollection = IHTMLDOMChildrenCollection.cast(_dispatch);
        }
        return _htmldomchildrencollection;
    }

    public int getLength() throws ComException {
        return getHTMLDOMChildrenCollection().getLength();
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode item(int index) throws ComException {
        // The dispatch from item goes to attemptCastAndRelease, so it is released after the cast
        // and a null item gives null. The returned node holds its own reference.
        return com.dalvinia.coreole.automation.mshtml.HTMLDOMNode.attemptCastAndRelease(getHTMLDOMChildrenCollection().item(index));
    }

    public void dispose() {
        super.dispose();
        if (_htmldomchildrencollection != null) {
            _htmldomchildrencollection.Release();
            _htmldomchildrencollection = null;
        }
    }

    /**
     * The extra AddRef matches the Release that the copy's dispose will make.
     */
    public HTMLDOMChildrenCollection clone() {
        HTMLDOMChildrenCollection obj = (HTMLDOMChildrenCollection) super.clone();
        if (_htmldomchildrencollection != null) {
            _htmldomchildrencollection.AddRef();
        }
        return obj;
    }
}
