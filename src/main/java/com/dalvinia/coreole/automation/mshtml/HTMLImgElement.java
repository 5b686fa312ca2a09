/*
 * Wraps an MSHTML image element, giving typed access to its source URLs, size, spacing, image map
 * and file details. It is built from IHTMLImgElement or IHTMLImgElement2 and AddRefs that
 * interface. The other interface is cast from the shared _dispatch on first use and cached until
 * dispose. The border and loop properties, and writes to isMap, go by dispatch ID through
 * getAutomation(). dispose releases both cached views, and clone adds a reference to each so
 * either copy can be disposed on its own.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLImgElement;
import com.dalvinia.com.client.mshtml.IHTMLImgElement2;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wrapper for the IHTMLImgElement COM interface.
 * 
 * @see com.dalvinia.com.client.mshtml.IHTMLImgElement
 */
public class HTMLImgElement extends AutomationObject {

	/**
	 * Typed views of the same element. Either may be null until its getter runs, and each non-null
	 * one holds a reference released in dispose.
	 */
	private IHTMLImgElement _htmlimgelement;
	private IHTMLImgElement2 _htmlimgelement2;

	/**
	 * Releases the caller's dispatch in finally whatever the outcome. The wrapper keeps its own
	 * reference through the constructor's AddRef. Null is returned for a null dispatch or a null
	 * cast result.
	 */
	public static HTMLImgElement attemptCastAndRelease(IDispatch dispatch) throws ComException {
		if (dispatch == null) return null;
		try {
			IHTMLImgElement result = IHTMLImgElement.attemptCast(dispatch);
			return result != null ? new HTMLImgElement(result) : null;
		} finally { dispatch.Release(); }
	}
	/**
	 * A null source gives null. Otherwise the source's dispatch is handed on and released once the
	 * cast is done.
	 */
	public static HTMLImgElement attemptCast(AutomationObject source) throws ComException {
		if (source == null) return null;
		return attemptCastAndRelease(source.getDispatch());
	}
	
	/**
	 * AddRef gives the wrapper its own reference, balanced by dispose. Only the IHTMLImgElement
	 * field is filled; the second view is cast lazily.
	 */
	protected HTMLImgElement(IHTMLImgElement originator) {
		super(originator);
		_htmlimgelement = originator;
		_htmlimgelement.AddRef();
	}
	/**
	 * Casts _dispatch only while the field is null and caches the result for later calls.
	 */
	IHTMLImgElement getHTMLImgElement() throws ComException {
		if (_htmlimgelement == null) {
			_htmlimgelement = IHTMLImgElement.cast(_dispatch);
		}
		return _htmlimgelement;
	}

	public boolean getIsMap() throws ComException {
		// <Property dispIdNumber="2002" idlName="isMap">
		return getHTMLImgElement().getIsMap();
	}
	public int setUseMap(String p) throws ComException {
		return getHTMLImgElement().setUseMap(p);
	}
	public String getUseMap() throws ComException {
		return getHTMLImgElement().getUseMap();
	}
	public String getMimeType() throws ComException {
		return getHTMLImgElement().getMimeType();
	}
	public String getFileSize() throws ComException {
		return getHTMLImgElement().getFileSize();
	}
	public String getFileCreatedDate() throws ComException {
		return getHTMLImgElement().getFileCreatedDate();
	}
	public String getFileModifiedDate() throws ComException {
		return getHTMLImgElement().getFileModifiedDate();
	}
	public String getFileUpdatedDate() throws ComException {
		return getHTMLImgElement().getFileUpdatedDate();
	}
	public String getProtocol() throws ComException {
		return getHTMLImgElement().getProtocol();
	}
	public String getHref() throws ComException {
		return getHTMLImgElement().getHref();
	}
	public String getNameProp() throws ComException {
		return getHTMLImgElement().getNameProp();
	}
	/**
	 * The caller's Variant is passed through without being disposed. getBorder returns the Variant
	 * from getProperty under the same dispatch ID, 1004, and setLoop and getLoop work the same way
	 * with ID 1011.
	 */
	public void setBorder(Variant p) {
		// <Property dispIdNumber="1004" propRequestKind="put" idlName="border">
		getAutomation().setProperty(1004, p);
	}
	public Variant getBorder() {
		// <Property dispIdNumber="1004" idlName="border">
		return getAutomation().getProperty(1004);
	}
	public int setVspace(int p) throws ComException {
		return getHTMLImgElement().setVspace(p);
	}
	public int getVspace() throws ComException {
		return getHTMLImgElement().getVspace();
	}
	public int setHspace(int p) throws ComException {
		return getHTMLImgElement().setHspace(p);
	}
	public int getHspace() throws ComException {
		return getHTMLImgElement().getHspace();
	}
	public int setAlt(String p) throws ComException {
		return getHTMLImgElement().setAlt(p);
	}
	public String getAlt() throws ComException {
		return getHTMLImgElement().getAlt();
	}
	public int setSrc(String p) throws ComException {
		return getHTMLImgElement().setSrc(p);
	}
	public String getSrc() throws ComException {
		return getHTMLImgElement().getSrc();
	}
	public int setLowsrc(String p) throws ComException {
		return getHTMLImgElement().setLowsrc(p);
	}
	public String getLowsrc() throws ComException {
		return getHTMLImgElement().getLowsrc();
	}
	public int setVrml(String p) throws ComException {
		return getHTMLImgElement().setVrml(p);
	}
	public String getVrml() throws ComException {
		return getHTMLImgElement().getVrml();
	}
	public int setDynsrc(String p) throws ComException {
		return getHTMLImgElement().setDynsrc(p);
	}
	public String getDynsrc() throws ComException {
		return getHTMLImgElement().getDynsrc();
	}
	public String getReadyState() throws ComException {
		return getHTMLImgElement().getReadyState();
	}
	public boolean getComplete() throws ComException {
		return getHTMLImgElement().getComplete();
	}
	public void setLoop(Variant p) {
		// <Property dispIdNumber="1011" propRequestKind="put" idlName="loop">
		getAutomation().setProperty(1011, p);
	}
	public Variant getLoop() {
		// <Property dispIdNumber="1011" idlName="loop">
		return getAutomation().getProperty(1011);
	}
	public int setAlign(String p) throws ComException {
		return getHTMLImgElement().setAlign(p);
	}
	public String getAlign() throws ComException {
		return getHTMLImgElement().getAlign();
	}
	public int setName(String p) throws ComException {
		return getHTMLImgElement().setName(p);
	}
	public String getName() throws ComException {
		return getHTMLImgElement().getName();
	}
	public int setWidth(int p) throws ComException {
		return getHTMLImgElement().setWidth(p);
	}
	public int getWidth() throws ComException {
		return getHTMLImgElement().getWidth();
	}
	public int setHeight(int p) throws ComException {
		return getHTMLImgElement().setHeight(p);
	}
	public int getHeight() throws ComException {
		return getHTMLImgElement().getHeight();
	}
	public int setStart(String p) throws ComException {
		return getHTMLImgElement().setStart(p);
	}
	public String getStart() throws ComException {
		return getHTMLImgElement().getStart();
	}
	
	/**
	 * Same reference rule, but it fills only the IHTMLImgElement2 field. The other members then
	 * cast IHTMLImgElement from _dispatch on first use.
	 */
	protected HTMLImgElement(IHTMLImgElement2 originator) {
		super(originator);
		_htmlimgelement2 = originator;
		_htmlimgelement2.AddRef();
	}
	IHTMLImgElement2 getHTMLImgElement2() throws ComException {
		if (_htmlimgelement2 == null) {
			_htmlimgelement2 = IHTMLImgElement2.cast(_dispatch);
		}
		return _htmlimgelement2;
	}

	/**
	 * The longDesc accessors are the only members that go through IHTMLImgElement2, which is cast
	 * and cached on the first call.
	 */
	public int setLongDesc(String p) throws ComException {
		return getHTMLImgElement2().setLongDesc(p);
	}
	public String getLongDesc() throws ComException {
		return getHTMLImgElement2().getLongDesc();
	}

	/**
	 * Cleanup resources associated with this object.
	 */
	@Override
	public void dispose() {
		super.dispose();
		// super.dispose runs first. Each cached view is then released once and nulled, so a
		// repeated dispose releases nothing more from these fields.
		if (_htmlimgelement != null) { _htmlimgelement.Release(); _htmlimgelement = null; }
		if (_htmlimgelement2 != null) { _htmlimgelement2.Release(); _htmlimgelement2 = null; }
	}
	/**
	 * Return a copy of this object, cloned in a non-disposed state.
	 */
	@Override
	public HTMLImgElement clone() {
		// The copy holds the same interface fields, so each non-null one gets an extra AddRef.
		// That way the original and the copy each release one reference in their own dispose.
		HTMLImgElement cloned = (HTMLImgElement)super.clone();
		if (_htmlimgelement != null) _htmlimgelement.AddRef();
		if (_htmlimgelement2 != null) _htmlimgelement2.AddRef();
		return cloned;
	}

	/**
	 * Writes by dispatch ID 2002, the same ID getIsMap notes, and frees the temporary Variant in
	 * finally even if setProperty throws.
	 */
	public void setIsMap(boolean p) {
		// <Property dispIdNumber="2002" propRequestKind="put" idlName="isMap">
		Variant p$variant = new Variant(p);
		try {
			getAutomation().setProperty(2002, p$variant);
		} finally { p$variant.dispose(); }
	}
}
