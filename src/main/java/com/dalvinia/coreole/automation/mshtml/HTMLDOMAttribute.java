/*
 * Wraps an MSHTML DOM attribute, holding up to two interface views of it, each with its own COM
 * reference. Each constructor sets one view and AddRefs it; the other view is cast from the
 * inherited _dispatch on first use and then kept. Name, value and node navigation go through the
 * second view, nodeName and specified through the first, and nodeValue through the automation
 * object as a raw Variant. Node results are wrapped in new HTMLDOMNode objects. dispose releases
 * the views, and clone adds one reference per view.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDOMAttribute;
import com.dalvinia.com.client.mshtml.IHTMLDOMAttribute2;
import com.dalvinia.com.client.mshtml.IHTMLDOMNode;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

public class HTMLDOMAttribute extends AutomationObject {
    private IHTMLDOMAttribute _htmldomattribute;
    private IHTMLDOMAttribute2 _htmldomattribute2;

    /**
     * Takes over the caller's reference: dispatch is released whether the cast is wrapped, yields
     * null or throws.
     */
    static public HTMLDOMAttribute attemptCastAndRelease(final IDispatch dispatch) throws ComException {
        if (dispatch == null) {
            return null;
        } else {
            try {
                IHTMLDOMAttribute object = IHTMLDOMAttribute.attemptCast(dispatch);
                return object != null ? new HTMLDOMAttribute(object) : null;
            } finally {
                dispatch.Release();
            }
        }
    }

    static public HTMLDOMAttribute attemptCast(final AutomationObject object) throws ComException {
        if (object == null) {
            return null;
        } else {
            return attemptCastAndRelease(object.getDispatch());
        }
    }

    /**
     * HTMLAttributeCollection uses this constructor to wrap the attributes it returns. The AddRef
     * gives this wrapper a reference of its own, apart from whatever the caller holds.
     */
    protected HTMLDOMAttribute(final IHTMLDOMAttribute object) {
        super(object);
        _htmldomattribute = object;
        _htmldomattribute.AddRef();
    }

    /**
     * Package-private so HTMLAttributeCollection.setNamedItem can pass the raw interface. It is
     * cast once from _dispatch when this object was built from the second view.
     */
    IHTMLDOMAttribute getHTMLDOMAttribute() throws ComException {
        if (_htmldomattribute == null) {
            _htmldomattribute = IHTMLDOMAttribute.cast(_dispatch);
        }
        return _htmldomattribute;
    }

    public String getNodeName() throws ComException {
        return getHTMLDOMAttribute().getNodeName();
    }

    // 1002 is the dispatch id of the nodeValue property
    public void setNodeValue(Variant v) {
        getAutomation().setProperty(1002, v);
    }

    /**
     * Returns the property as a raw Variant, unlike getValue, which goes through the second view
     * and returns a String.
     */
    public Variant getNodeValue() {
        return getAutomation().getProperty(1002);
    }

    public boolean getSpecified() throws ComException {
        return getHTMLDOMAttribute().getSpecified();
    }

    protected HTMLDOMAttribute(final IHTMLDOMAttribute2 object) {
        super(object);
        _htmldomattribute2 = object;
        _htmldomattribute2.AddRef();
    }

    IHTMLDOMAttribute2 getHTMLDOMAttribute2() throws ComException {
        if (_htmldomattribute2 == null) {
            _htmldomattribute2 = IHTMLDOMAttribute2.cast(_dispatch);
        }
        return _htmldomattribute2;
    }

    public String getName() throws ComException {
        return getHTMLDOMAttribute2().getName();
    }

    public int setValue(String v) throws ComException {
        return getHTMLDOMAttribute2().setValue(v);
    }

    public String getValue() throws ComException {
        return getHTMLDOMAttribute2().getValue();
    }

    public boolean getExpando() throws ComException {
        return getHTMLDOMAttribute2().getExpando();
    }

    public int getNodeType() throws ComException {
        return getHTMLDOMAttribute2().getNodeType();
    }

    /**
     * Each navigation method wraps a non-null IHTMLDOMNode in a new HTMLDOMNode, whose constructor
     * takes its own reference; null from MSHTML gives null.
     */
    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getParentNode() throws ComException {
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().getParentNode();
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getFirstChild() throws ComException {
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().getFirstChild();
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getLastChild() throws ComException {
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().getLastChild();
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getPreviousSibling() throws ComException {
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().getPreviousSibling();
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode getNextSibling() throws ComException {
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().getNextSibling();
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode removeChild(com.dalvinia.coreole.automation.mshtml.HTMLDOMNode e) throws ComException {
        // A null argument node is passed to MSHTML as null.
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().removeChild(e != null ? e.getHTMLDOMNode() : null);
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public com.dalvinia.coreole.automation.mshtml.HTMLDOMNode appendChild(com.dalvinia.coreole.automation.mshtml.HTMLDOMNode e) throws ComException {
        IHTMLDOMNode dispatch = getHTMLDOMAttribute2().appendChild(e != null ? e.getHTMLDOMNode() : null);
        return dispatch != null ? new com.dalvinia.coreole.automation.mshtml.HTMLDOMNode(dispatch) : null;
    }

    public boolean hasChildNodes() throws ComException {
        return getHTMLDOMAttribute2().hasChildNodes();
    }

    /**
     * Nulling each view after its Release keeps a repeated dispose from releasing it again.
     */
    public void dispose() {
        super.dispose();
        if (_htmldomattribute != null) {
            _htmldomattribute.Release();
            _htmldomattribute = null;
        }
        if (_htmldomattribute2 != null) {
            _htmldomattribute2.Release();
            _htmldomattribute2 = null;
        }
    }

    /**
     * Each non-null view gets an extra reference to match the Release that the copy's dispose will
     * make.
     */
    public HTMLDOMAttribute clone() {
        HTMLDOMAttribute obj = (HTMLDOMAttribute) super.clone();
        if (_htmldomattribute != null) {
            _htmldomattribute.AddRef();
        }
        if (_htmldomattribute2 != null) {
            _htmldomattribute2.AddRef();
        }
        return obj;
    }
}
