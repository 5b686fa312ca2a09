package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDOMAttribute;
import com.dalvinia.com.client.mshtml.IHTMLElement;
import com.dalvinia.com.client.mshtml.IHTMLElement2;
import com.dalvinia.com.client.mshtml.IHTMLElement3;
import com.dalvinia.com.client.mshtml.IHTMLElement4;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection;
import com.dalvinia.com.client.mshtml.IHTMLStyle;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Type covering the Automation interface IHTMLElement.
 */
public class HTMLElement extends AutomationObject {
	/**
	 * Each interface field holds at most one reference that this object owns. A constructor sets
	 * it with an AddRef, or the matching getter sets it on first use, and dispose releases it.
	 */
	private IHTMLElement _htmlelement;
	private IHTMLElement2 _htmlelement2;
	private IHTMLElement3 _htmlelement3;
	private IHTMLElement4 _htmlelement4;

	/**
	 * If the <code>IDispatch<code> covers an object of the type IHTMLElement, returns an object of
	 * this type. Otherwise, returns <code>null</code>.
	 * 
	 * <p> Will invoke release() on the passed-in object before returning.
	 * 
	 * @param dispatch an <code>IDispatch</code> object for which 
	 * <code>attemptCast</code> is to be invoked.
	 * <p> This parameter can be <code>null</code>, then
	 * <code>null</code> is returned.
	 * 
	 * @return an object casted to this type if the type matches.
	 * Otherwise, <code>null</code>. Release the object when it is no longer required.
	 * 
	 * @throws ComException if <code>QueryInterface<code> fails.
	 */
	public static HTMLElement attemptCastAndRelease(IDispatch dispatch) throws ComException {
		// A null dispatch gives null, and nothing is released.
		if (dispatch == null) {
			return null;
		} else {
			try {
				// The release in finally runs whether the cast matches, returns null or throws.
				// The wrapper takes its own reference through the constructor's AddRef before
				// dispatch is released.
				IHTMLElement element = IHTMLElement.attemptCast(dispatch);
				return element != null ? new HTMLElement(element) : null;
			} finally {
				dispatch.Release();
			}
		}
	}

	/**
	 * If the <code>Automation<code> object covers an object of the type IHTMLElement, returns an object of
	 * this type. Otherwise, returns <code>null</code>.
	 * 
	 * @param other a <code>com.dalvinia.com.client.Automation</code> for which
	 * <code>attemptCast</code> is to be invoked.
	 * This parameter may be <code>null</code>, in which case
	 * <code>null</code> is returned.
	 * 
	 * @return an object casted to this type if the type matches.
	 * Otherwise, <code>null</code>. Release the object when it is no longer required.
	 * 
	 * @throws ComException if <code>QueryInterface<code> fails.
	 */
	public static HTMLElement attemptCast(AutomationObject other) throws ComException {
		// attemptCastAndRelease releases whatever getDispatch returns, so other keeps working only
		// if getDispatch hands out a reference of its own.
		return (other == null) ? null : attemptCastAndRelease(other.getDispatch());
	}

	/**
	 * Constructs a <code>HTMLElement</code> object from a <code>IHTMLElement</code>
	 * object.
	 * 
	 * @param htmlelement <code>IHTMLElement</code> object with which to
	 * create this <code>HTMLElement</code> object.
	 */
	protected HTMLElement(IHTMLElement htmlelement) {
		// Only _htmlelement is set here; the other three interface fields stay null until their
		// getters cast _dispatch. The AddRef gives this object its own reference, released in
		// dispose, and leaves the caller's reference to the caller.
		super(htmlelement);
		_htmlelement = htmlelement;
		_htmlelement.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElement</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElement</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElement getHTMLElement() throws ComException {
		// The cast runs on first use only, and its result is cached and released in dispose.
		// Because dispose sets the field back to null, a later call casts _dispatch again.
		if (_htmlelement == null) {
			_htmlelement = IHTMLElement.cast(_dispatch);
		}
		
		return _htmlelement;
	}

	/**
	 * Constructs a <code>HTMLElement</code> object from a <code>IHTMLElement2</code>
	 * object.
	 * 
	 * @param htmlelement2 <code>IHTMLElement2</code> object with which to
	 * create this <code>HTMLElement</code> object.
	 */
	protected HTMLElement(IHTMLElement2 htmlelement2) {
		// Same as the IHTMLElement constructor: only _htmlelement2 is set, with its own AddRef.
		super(htmlelement2);
		_htmlelement2 = htmlelement2;
		_htmlelement2.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElement2</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElement2</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElement2 getHTMLElement2() throws ComException {
		// Lazily cast and cached in the same way as getHTMLElement.
		if (_htmlelement2 == null) {
			_htmlelement2 = IHTMLElement2.cast(_dispatch);
		}
		
		return _htmlelement2;
	}

	public int setClassName(String p) throws ComException {
		return getHTMLElement().setClassName(p);
	}

	public String getClassName() throws ComException {
		return getHTMLElement().getClassName();
	}

	public int setId(String p) throws ComException {
		return getHTMLElement().setId(p);
	}

	public String getId() throws ComException {
		return getHTMLElement().getId();
	}

	public String getTagName() throws ComException {
		return getHTMLElement().getTagName();
	}

	/**
	 * @return an object of type HTMLElement. Release the object when it is no longer required.
	 */
	public HTMLElement getParentElement() throws ComException {
    		// A null parent gives null rather than an empty wrapper.
    		IHTMLElement _value = getHTMLElement().getParentElement();
		return _value != null ? new HTMLElement(_value) : null;
	}

	/**
	 * @return an object of type HTMLStyle. Release the object when it is no longer required.
	 */
	public HTMLStyle getStyle() throws ComException {
    		IHTMLStyle _value = getHTMLElement().getStyle();
		return _value != null ? new HTMLStyle(_value) : null;
	}

	public int setTitle(String p) throws ComException {
		return getHTMLElement().setTitle(p);
	}

	public String getTitle() throws ComException {
		return getHTMLElement().getTitle();
	}

	public int setLanguage(String p) throws ComException {
		return getHTMLElement().setLanguage(p);
	}

	public String getLanguage() throws ComException {
		return getHTMLElement().getLanguage();
	}

	public void scrollIntoView(boolean varied) {
		Variant v1 = new Variant(varied);
		try
		{
			
			// This is called by numeric id through the generic Automation object rather than the
			// typed interface, and no result is read. The argument Variant is disposed in finally
			// even if the call throws, and no ComException is declared.
			getAutomation().invokeNoReply(-2147417093, new Variant[] {v1});
		
		}
		finally {
			v1.dispose();
		}
	}

	public boolean contains(HTMLElement pChild) throws ComException {
		// A null child is passed on to the interface as null.
		return getHTMLElement().contains(pChild!= null ? pChild.getHTMLElement() : null);
	}

	public int getSourceIndex() throws ComException {
		return getHTMLElement().getSourceIndex();
	}

	public Variant getRecordNumber() {
		// The property is read by id, and the Variant goes to the caller without being disposed
		// here.
		return getAutomation().getProperty(-2147417087);
	}

	public int setLang(String p) throws ComException {
		return getHTMLElement().setLang(p);
	}

	public String getLang() throws ComException {
		return getHTMLElement().getLang();
	}

	public int getOffsetLeft() throws ComException {
		return getHTMLElement().getOffsetLeft();
	}

	public int getOffsetTop() throws ComException {
		return getHTMLElement().getOffsetTop();
	}

	public int getOffsetWidth() throws ComException {
		return getHTMLElement().getOffsetWidth();
	}

	public int getOffsetHeight() throws ComException {
		return getHTMLElement().getOffsetHeight();
	}

	/**
	 * @return an object of type HTMLElement. Release the object when it is no longer required.
	 */
	public HTMLElement getOffsetParent() throws ComException {
    		IHTMLElement _value = getHTMLElement().getOffsetParent();
		return _value != null ? new HTMLElement(_value) : null;
	}

	public int setInnerHTML(String p) throws ComException {
		return getHTMLElement().setInnerHTML(p);
	}

	public String getInnerHTML() throws ComException {
		return getHTMLElement().getInnerHTML();
	}

	public int setInnerText(String p) throws ComException {
		return getHTMLElement().setInnerText(p);
	}

	public String getInnerText() throws ComException {
		return getHTMLElement().getInnerText();
	}

	public int setOuterHTML(String p) throws ComException {
		return getHTMLElement().setOuterHTML(p);
	}

	public String getOuterHTML() throws ComException {
		return getHTMLElement().getOuterHTML();
	}

	public int setOuterText(String p) throws ComException {
		return getHTMLElement().setOuterText(p);
	}

	public String getOuterText() throws ComException {
		return getHTMLElement().getOuterText();
	}

	public int insertAdjacentHTML(String where, String html) throws ComException {
		return getHTMLElement().insertAdjacentHTML(where, html);
	}

	public int insertAdjacentText(String where, String text) throws ComException {
		return getHTMLElement().insertAdjacentText(where, text);
	}

	/**
	 * @return an object of type HTMLElement. Release the object when it is no longer required.
	 */
	public HTMLElement getParentTextEdit() throws ComException {
    		IHTMLElement _value = getHTMLElement().getParentTextEdit();
		return _value != null ? new HTMLElement(_value) : null;
	}

	public boolean getIsTextEdit() throws ComException {
		return getHTMLElement().getIsTextEdit();
	}

	public int click() throws ComException {
		return getHTMLElement().click();
	}

	public String TOSTRING() throws ComException {
		return getHTMLElement().TOSTRING();
	}

	/**
	 * @return an object of type HTMLElementCollection. Release the object when it is no longer required.
	 */
	public HTMLElementCollection getChildren() throws ComException {
    		// getChildren yields a plain IDispatch, so it goes through attemptCastAndRelease,
    		// which also gives up that reference. A result that is not a collection gives null.
    		IDispatch _value = getHTMLElement().getChildren();
		return HTMLElementCollection.attemptCastAndRelease(_value);
	}

	/**
	 * @return an object of type HTMLElementCollection. Release the object when it is no longer required.
	 */
	public HTMLElementCollection getAll() throws ComException {
    		IDispatch _value = getHTMLElement().getAll();
		return HTMLElementCollection.attemptCastAndRelease(_value);
	}

	public String getScopeName() throws ComException {
		return getHTMLElement2().getScopeName();
	}

	public void setCapture(boolean containerCapture) {
		Variant v1 = new Variant(containerCapture);
		try
		{
			
			// Same pattern as scrollIntoView: invoked by id, with the argument disposed in
			// finally.
			getAutomation().invokeNoReply(-2147417072, new Variant[] {v1});
		
		}
		finally {
			v1.dispose();
		}
	}

	public int releaseCapture() throws ComException {
		return getHTMLElement2().releaseCapture();
	}

	public String componentFromPoint(int x, int y) throws ComException {
		return getHTMLElement2().componentFromPoint(x, y);
	}

	public void doScroll(String component) {
		Variant v1 = new Variant(component);
		try
		{
			
			// Same pattern as scrollIntoView.
			getAutomation().invokeNoReply(-2147417069, new Variant[] {v1});
		
		}
		finally {
			v1.dispose();
		}
	}

	public void setExpression(String propname, String expression, String language) {
		Variant v1 = new Variant(propname);
		try
		{
		
		// The nested try blocks dispose the Variants in reverse order of creation. If a later
		// Variant constructor throws, the ones already made are still disposed.
		Variant v2 = new Variant(expression);
		try
		{
		
		Variant v3 = new Variant(language);
		try
		{
			
			getAutomation().invokeNoReply(-2147417608, new Variant[] {v1, v2, v3});
		
		}
		finally {
			v3.dispose();
		}
		
		}
		finally {
			v2.dispose();
		}
		
		}
		finally {
			v1.dispose();
		}
	}

	public Variant getExpression(String propname) {
		Variant v1 = new Variant(propname);
		try
		{
			
			// The result Variant is returned to the caller undisposed. finally disposes only the
			// argument, after invoke has returned.
			return getAutomation().invoke(-2147417607, new Variant[] {v1});
		
		}
		finally {
			v1.dispose();
		}
	}

	public boolean removeExpression(String propname) throws ComException {
		return getHTMLElement2().removeExpression(propname);
	}

	public int focus() throws ComException {
		return getHTMLElement2().focus();
	}

	public int setAccessKey(String p) throws ComException {
		return getHTMLElement2().setAccessKey(p);
	}

	public String getAccessKey() throws ComException {
		return getHTMLElement2().getAccessKey();
	}

	public int blur() throws ComException {
		return getHTMLElement2().blur();
	}

	public int getClientHeight() throws ComException {
		return getHTMLElement2().getClientHeight();
	}

	public int getClientWidth() throws ComException {
		return getHTMLElement2().getClientWidth();
	}

	public int getClientTop() throws ComException {
		return getHTMLElement2().getClientTop();
	}

	public int getClientLeft() throws ComException {
		return getHTMLElement2().getClientLeft();
	}

	public Variant getReadyState() {
		return getAutomation().getProperty(-2147412996);
	}

	public int setDir(String p) throws ComException {
		return getHTMLElement2().setDir(p);
	}

	public String getDir() throws ComException {
		return getHTMLElement2().getDir();
	}

	public int getScrollHeight() throws ComException {
		return getHTMLElement2().getScrollHeight();
	}

	public int getScrollWidth() throws ComException {
		return getHTMLElement2().getScrollWidth();
	}

	public int setScrollTop(int p) throws ComException {
		return getHTMLElement2().setScrollTop(p);
	}

	public int getScrollTop() throws ComException {
		return getHTMLElement2().getScrollTop();
	}

	public int setScrollLeft(int p) throws ComException {
		return getHTMLElement2().setScrollLeft(p);
	}

	public int getScrollLeft() throws ComException {
		return getHTMLElement2().getScrollLeft();
	}

	public int clearAttributes() throws ComException {
		return getHTMLElement2().clearAttributes();
	}

	public int mergeAttributes(HTMLElement mergeThis) throws ComException {
		// The argument is passed through its IHTMLElement interface, although the call goes
		// through IHTMLElement2. A null argument is passed as null.
		return getHTMLElement2().mergeAttributes(mergeThis!= null ? mergeThis.getHTMLElement() : null);
	}

	public String getAdjacentText(String where) throws ComException {
		return getHTMLElement2().getAdjacentText(where);
	}

	public boolean getCanHaveChildren() throws ComException {
		return getHTMLElement2().getCanHaveChildren();
	}

	public boolean removeBehavior(int cookie) throws ComException {
		return getHTMLElement2().removeBehavior(cookie);
	}

	/**
	 * @return an object of type HTMLStyle. Release the object when it is no longer required.
	 */
	public HTMLStyle getRuntimeStyle() throws ComException {
    		IHTMLStyle _value = getHTMLElement2().getRuntimeStyle();
		return _value != null ? new HTMLStyle(_value) : null;
	}

	public int setTagUrn(String p) throws ComException {
		return getHTMLElement2().setTagUrn(p);
	}

	public String getTagUrn() throws ComException {
		return getHTMLElement2().getTagUrn();
	}

	/**
	 * @return an object of type HTMLElementCollection. Release the object when it is no longer required.
	 */
	public HTMLElementCollection getElementsByTagName(String tagName) throws ComException {
    		IHTMLElementCollection _value = getHTMLElement2().getElementsByTagName(tagName);
		// This result is already a typed collection, so it is wrapped directly and nothing is
		// released here.
		return _value != null ? new HTMLElementCollection(_value) : null;
	}

	/**
	 * Constructs a <code>HTMLElement</code> object from a <code>IHTMLElement3</code>
	 * object.
	 * 
	 * @param htmlelement3 <code>IHTMLElement3</code> object with which to
	 * create this <code>HTMLElement</code> object.
	 */
	protected HTMLElement(IHTMLElement3 htmlelement3) {
		// Only _htmlelement3 is set, with its own AddRef, as in the other constructors.
		super(htmlelement3);
		_htmlelement3 = htmlelement3;
		_htmlelement3.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElement3</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElement3</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElement3 getHTMLElement3() throws ComException {
		// Lazily cast and cached in the same way as getHTMLElement.
		if (_htmlelement3 == null) {
			_htmlelement3 = IHTMLElement3.cast(_dispatch);
		}
		
		return _htmlelement3;
	}

	public boolean getIsMultiLine() throws ComException {
		return getHTMLElement3().getIsMultiLine();
	}

	public boolean getCanHaveHTML() throws ComException {
		return getHTMLElement3().getCanHaveHTML();
	}

	public int setActive() throws ComException {
		return getHTMLElement3().setActive();
	}

	public int setContentEditable(String p) throws ComException {
		return getHTMLElement3().setContentEditable(p);
	}

	public String getContentEditable() throws ComException {
		return getHTMLElement3().getContentEditable();
	}

	public boolean getIsContentEditable() throws ComException {
		return getHTMLElement3().getIsContentEditable();
	}

	public void setHideFocus(boolean p) {
		Variant v = new Variant(p);
		try
		{
			
			// The setter writes by id through Automation while the getter uses the typed
			// IHTMLElement3. The Variant is disposed even if the write throws.
			getAutomation().setProperty(-2147412949, v);
		
		}
		finally {
			v.dispose();
		}
	}

	public boolean getHideFocus() throws ComException {
		return getHTMLElement3().getHideFocus();
	}

	public void setDisabled(boolean p) {
		Variant v = new Variant(p);
		try
		{
			
			// Same pattern as setHideFocus.
			getAutomation().setProperty(-2147418036, v);
		
		}
		finally {
			v.dispose();
		}
	}

	public boolean getDisabled() throws ComException {
		return getHTMLElement3().getDisabled();
	}

	public boolean getIsDisabled() throws ComException {
		return getHTMLElement3().getIsDisabled();
	}

	public boolean dragDrop() throws ComException {
		return getHTMLElement3().dragDrop();
	}

	/**
	 * Constructs a <code>HTMLElement</code> object from a <code>IHTMLElement4</code>
	 * object.
	 * 
	 * @param htmlelement4 <code>IHTMLElement4</code> object with which to
	 * create this <code>HTMLElement</code> object.
	 */
	protected HTMLElement(IHTMLElement4 htmlelement4) {
		// Only _htmlelement4 is set, with its own AddRef.
		super(htmlelement4);
		_htmlelement4 = htmlelement4;
		_htmlelement4.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElement4</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElement4</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElement4 getHTMLElement4() throws ComException {
		// Lazily cast and cached in the same way as getHTMLElement.
		if (_htmlelement4 == null) {
			_htmlelement4 = IHTMLElement4.cast(_dispatch);
		}
		
		return _htmlelement4;
	}

	public int normalize() throws ComException {
		return getHTMLElement4().normalize();
	}

	/**
	 * @return an object of type HTMLDOMAttribute. Release the object when it is no longer required.
	 */
	public HTMLDOMAttribute getAttributeNode(String name) throws ComException {
    		IHTMLDOMAttribute _value = getHTMLElement4().getAttributeNode(name);
		return _value != null ? new HTMLDOMAttribute(_value) : null;
	}

	/**
	 * @return an object of type HTMLDOMAttribute. Release the object when it is no longer required.
	 */
	public HTMLDOMAttribute setAttributeNode(HTMLDOMAttribute v) throws ComException {
    		// A null attribute is passed on as null, and a null result gives null.
    		IHTMLDOMAttribute _value = getHTMLElement4().setAttributeNode(v!= null ? v.getHTMLDOMAttribute() : null);
		return _value != null ? new HTMLDOMAttribute(_value) : null;
	}

	/**
	 * @return an object of type HTMLDOMAttribute. Release the object when it is no longer required.
	 */
	public HTMLDOMAttribute removeAttributeNode(HTMLDOMAttribute old) throws ComException {
    		IHTMLDOMAttribute _value = getHTMLElement4().removeAttributeNode(old!= null ? old.getHTMLDOMAttribute() : null);
		return _value != null ? new HTMLDOMAttribute(_value) : null;
	}

	public void dispose() {
		// Each non-null interface is released once and set to null, so calling dispose again
		// releases nothing more.
		super.dispose();
		if (_htmlelement != null) {
			_htmlelement.Release();
			_htmlelement = null;
		}
		if (_htmlelement2 != null) {
			_htmlelement2.Release();
			_htmlelement2 = null;
		}
		if (_htmlelement3 != null) {
			_htmlelement3.Release();
			_htmlelement3 = null;
		}
		if (_htmlelement4 != null) {
			_htmlelement4.Release();
			_htmlelement4 = null;
		}
	}

	public HTMLElement clone() {
		// The clone carries the same interface fields, so each non-null one gets one more AddRef.
		// The clone and this object can then each release it in their own dispose.
		HTMLElement _cloned = (HTMLElement)super.clone();
		if (_htmlelement != null) {
			_htmlelement.AddRef();
		}
		if (_htmlelement2 != null) {
			_htmlelement2.AddRef();
		}
		if (_htmlelement3 != null) {
			_htmlelement3.AddRef();
		}
		if (_htmlelement4 != null) {
			_htmlelement4.AddRef();
		}
		return _cloned;
	}
}
