/*
 * Wraps an MSHTML attribute collection, holding up to two interface views of the same object, each
 * with its own COM reference. A constructor fills one view and AddRefs it; the other view is cast
 * from the inherited _dispatch the first time a method needs it. Methods that return attributes
 * wrap what they get in a new HTMLDOMAttribute, whose constructor takes its own reference. dispose
 * releases each held view, and clone adds one reference per view so both copies can dispose.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLAttributeCollection;
import com.dalvinia.com.client.mshtml.IHTMLAttributeCollection2;
import com.dalvinia.com.client.mshtml.IHTMLDOMAttribute;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

public class HTMLAttributeCollection extends AutomationObject {
    private IHTMLAttributeCollection _htmlattributecollection;
    private IHTMLAttributeCollection2 _htmlattributecollection2;

    /**
     * Calls dispatch id 0 on the automation object with the index as its only argument. A null or
     * VT_EMPTY result gives null, and so does a null cast result.
     */
    public com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute item(int index) throws ComException {
        Variant arg_name = new Variant(index);
        try {
            Variant result = getAutomation().invoke(0, new Variant[]{arg_name});
            if (result != null && result.getType() != COM.VT_EMPTY) {
                try {
                    IHTMLDOMAttribute dispatch = IHTMLDOMAttribute.attemptCast(result.getDispatch());
                    return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute(dispatch) : null;
                } finally {
                    result.dispose();
                }
            } else {
                return null;
            }
        } finally {
            arg_name.dispose();
        }
    }

    /**
     * Takes over the caller's reference: dispatch is released in every case, whether the cast is
     * wrapped, yields null or throws.
     */
    static public HTMLAttributeCollection attemptCastAndRelease(final IDispatch dispatch) throws ComException {
        if (dispatch == null) {
            return null;
        } else {
            try {
                IHTMLAttributeCollection object = IHTMLAttributeCollection.attemptCast(dispatch);
                return object != null ? new HTMLAttributeCollection(object) : null;
            } finally {
                dispatch.Release();
            }
        }
    }

    /**
     * Hands the object's dispatch to attemptCastAndRelease, which releases it once the cast is
     * done.
     */
    static public HTMLAttributeCollection attemptCast(final AutomationObject object) throws ComException {
        if (object == null) {
            return null;
        } else {
            return attemptCastAndRelease(object.getDispatch());
        }
    }

    protected HTMLAttributeCollection(final IHTMLAttributeCollection object) {
        super(object);
        _htmlattributecollection = object;
        _htmlattributecollection.AddRef();
    }

    /**
     * Casts _dispatch lazily when this object was built from the other view. The result is kept,
     * and dispose later releases it.
     */
    IHTMLAttributeCollection getHTMLAttributeCollection() throws ComException {
        if (_htmlattributecollection == null) {
            _htmlattributecollection = IHTMLAttributeCollection.cast(_dispatch);
        }
        return _htmlattributecollection;
    }

    public int getLength() throws ComException {
        return getHTMLAttributeCollection().getLength();
    }

    protected HTMLAttributeCollection(final IHTMLAttributeCollection2 object) {
        super(object);
        _htmlattributecollection2 = object;
        _htmlattributecollection2.AddRef();
    }

    IHTMLAttributeCollection2 getHTMLAttributeCollection2() throws ComException {
        if (_htmlattributecollection2 == null) {
            _htmlattributecollection2 = IHTMLAttributeCollection2.cast(_dispatch);
        }
        return _htmlattributecollection2;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute getNamedItem(String name) throws ComException {
        IHTMLDOMAttribute dispatch = getHTMLAttributeCollection2().getNamedItem(name);
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute setNamedItem(com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute e) throws ComException {
        // A null attribute is passed to the COM call as null.
        IHTMLDOMAttribute dispatch = getHTMLAttributeCollection2().setNamedItem(e != null ? e.getHTMLDOMAttribute() : null);
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute removeNamedItem(String name) throws ComException {
        IHTMLDOMAttribute dispatch = getHTMLAttributeCollection2().removeNamedItem(name);
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMAttribute(dispatch) : null;
    }

    /**
     * Nulling each view after its Release keeps a repeated dispose from releasing it again.
     */
    public void dispose() {
        super.dispose();
        if (_htmlattributecollection != null) {
            _htmlattributecollection.Release();
            _htmlattributecollection = null;
        }
        if (_htmlattributecollection2 != null) {
            _htmlattributecollection2.Release();
            _htmlattributecollection2 = null;
        }
    }

    /**
     * Each non-null view gets an extra reference to match the Release that the copy's own dispose
     * will make.
     */
    public HTMLAttributeCollection clone() {
        HTMLAttributeCollection obj = (HTMLAttributeCollection) super.clone();
        if (_htmlattributecollection != null) {
            _htmlattributecollection.AddRef();
        }
        if (_htmlattributecollection2 != null) {
            _htmlattributecollection2.AddRef();
        }
        return obj;
    }
}
