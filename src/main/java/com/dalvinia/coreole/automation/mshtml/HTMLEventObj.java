/*
 * Wraps an MSHTML event object so Java code can read and change its key state, mouse position,
 * related elements and data-binding fields. Each wrapper is built from one of four interface
 * versions and AddRefs that interface. The other versions are cast from the shared _dispatch the
 * first time they are needed and then cached, so every typed method goes through the matching lazy
 * getter. Some properties are read or written by dispatch ID through getAutomation() instead of a
 * typed interface. dispose releases every cached interface, and clone adds a reference to each one
 * so the copy and the original can be disposed separately.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLElement;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection;
import com.dalvinia.com.client.mshtml.IHTMLEventObj;
import com.dalvinia.com.client.mshtml.IHTMLEventObj2;
import com.dalvinia.com.client.mshtml.IHTMLEventObj3;
import com.dalvinia.com.client.mshtml.IHTMLEventObj4;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wrapper for the IHTMLEventObj COM interface.
 * 
 * @see com.dalvinia.com.client.mshtml.IHTMLEventObj
 */
public class HTMLEventObj extends AutomationObject {

	/**
	 * Cached typed views of the one underlying object. Any of them may be null until its getter
	 * runs, and each non-null one holds a reference that dispose releases.
	 */
	private IHTMLEventObj _htmleventobj;
	private IHTMLEventObj2 _htmleventobj2;
	private IHTMLEventObj3 _htmleventobj3;
	private IHTMLEventObj4 _htmleventobj4;

	/**
	 * Takes over the caller's reference to dispatch: the finally block releases it whether the
	 * cast succeeds, yields null or throws. The new wrapper keeps its own reference through the
	 * constructor's AddRef. Returns null for a null dispatch or when attemptCast yields null.
	 */
	public static HTMLEventObj attemptCastAndRelease(IDispatch dispatch) throws ComException {
		if (dispatch == null) return null;
		try {
			IHTMLEventObj result = IHTMLEventObj.attemptCast(dispatch);
			return result != null ? new HTMLEventObj(result) : null;
		} finally { dispatch.Release(); }
	}
	/**
	 * A null source gives null. Otherwise the source's dispatch is passed to
	 * attemptCastAndRelease, which releases it after the cast, so the result is a separate wrapper
	 * holding its own reference.
	 */
	public static HTMLEventObj attemptCast(AutomationObject source) throws ComException {
		if (source == null) return null;
		return attemptCastAndRelease(source.getDispatch());
	}
	
	/**
	 * The AddRef gives this wrapper its own reference, matched by the Release in dispose, so the
	 * caller still has to release whatever reference it holds. Only the IHTMLEventObj field is
	 * filled here.
	 */
	protected HTMLEventObj(IHTMLEventObj originator) {
		super(originator);
		_htmleventobj = originator;
		_htmleventobj.AddRef();
	}
	/**
	 * Casts _dispatch only when the field is still null and caches the result. Later calls reuse
	 * that field until dispose clears it.
	 */
	IHTMLEventObj getHTMLEventObj() throws ComException {
		if (_htmleventobj == null) {
			_htmleventobj = IHTMLEventObj.cast(_dispatch);
		}
		return _htmleventobj;
	}

	/**
	 * Wraps the returned element in a new HTMLElement, or returns null when the event has no
	 * source element. getFromElement and getToElement follow the same pattern.
	 */
	public HTMLElement getSrcElement() throws ComException {
		IHTMLElement ihtmlelement = getHTMLEventObj().getSrcElement();
		return ihtmlelement != null ? new HTMLElement(ihtmlelement) : null;
	}
	public boolean getAltKey() throws ComException {
		// <Property dispIdNumber="1002" idlName="altKey">
		return getHTMLEventObj().getAltKey();
	}
	public boolean getCtrlKey() throws ComException {
		// <Property dispIdNumber="1003" idlName="ctrlKey">
		return getHTMLEventObj().getCtrlKey();
	}
	public boolean getShiftKey() throws ComException {
		// <Property dispIdNumber="1004" idlName="shiftKey">
		return getHTMLEventObj().getShiftKey();
	}
	/**
	 * The caller's Variant is passed to setProperty as is and is not disposed here, so the caller
	 * keeps ownership of it.
	 */
	public void setReturnValue(Variant returnValue) {
		// <Property dispIdNumber="1007" propRequestKind="put" idlName="returnValue">
		getAutomation().setProperty(1007, returnValue);
	}
	/**
	 * Reads by dispatch ID 1007 rather than through IHTMLEventObj and hands the Variant from
	 * getProperty straight to the caller.
	 */
	public Variant getReturnValue() {
		// <Property dispIdNumber="1007" propRequestKind="get" idlName="returnValue">
		return getAutomation().getProperty(1007);
	}
	public void setCancelBubble(boolean cancelBubble) {
		// <Property dispIdNumber="1008" propRequestKind="put" idlName="cancelBubble">
		Variant cancelBubble$variant = new Variant(cancelBubble);
		// The finally block frees the temporary Variant even when setProperty throws. Every
		// boolean setter in this class uses the same pattern.
		try {
			getAutomation().setProperty(1008, cancelBubble$variant);
		} finally { cancelBubble$variant.dispose(); }
	}
	public boolean getCancelBubble() throws ComException {
		// <Property dispIdNumber="1008" idlName="cancelBubble">
		return getHTMLEventObj().getCancelBubble();
	}
	public HTMLElement getFromElement() throws ComException {
		IHTMLElement ihtmlelement = getHTMLEventObj().getFromElement();
		return ihtmlelement != null ? new HTMLElement(ihtmlelement) : null;
	}
	public HTMLElement getToElement() throws ComException {
		IHTMLElement ihtmlelement = getHTMLEventObj().getToElement();
		return ihtmlelement != null ? new HTMLElement(ihtmlelement) : null;
	}
	/**
	 * Goes through IHTMLEventObj and returns whatever int that call yields. The coordinate and
	 * button setters further down use IHTMLEventObj2 instead.
	 */
	public int setKeyCode(int keyCode) throws ComException {
		return getHTMLEventObj().setKeyCode(keyCode);
	}
	public int getKeyCode() throws ComException {
		return getHTMLEventObj().getKeyCode();
	}
	public int getButton() throws ComException {
		return getHTMLEventObj().getButton();
	}
	public String getType() throws ComException {
		return getHTMLEventObj().getType();
	}
	public String getQualifier() throws ComException {
		return getHTMLEventObj().getQualifier();
	}
	public int getReason() throws ComException {
		return getHTMLEventObj().getReason();
	}
	public int getX() throws ComException {
		return getHTMLEventObj().getX();
	}
	public int getY() throws ComException {
		return getHTMLEventObj().getY();
	}
	public int getClientX() throws ComException {
		return getHTMLEventObj().getClientX();
	}
	public int getClientY() throws ComException {
		return getHTMLEventObj().getClientY();
	}
	public int getOffsetX() throws ComException {
		return getHTMLEventObj().getOffsetX();
	}
	public int getOffsetY() throws ComException {
		return getHTMLEventObj().getOffsetY();
	}
	public int getScreenX() throws ComException {
		return getHTMLEventObj().getScreenX();
	}
	public int getScreenY() throws ComException {
		return getHTMLEventObj().getScreenY();
	}
	
	/**
	 * Same reference rule as the IHTMLEventObj constructor, but it fills only the IHTMLEventObj2
	 * field. The other views are cast lazily when first needed.
	 */
	protected HTMLEventObj(IHTMLEventObj2 originator) {
		super(originator);
		_htmleventobj2 = originator;
		_htmleventobj2.AddRef();
	}
	/**
	 * Same lazy cast-and-cache rule as getHTMLEventObj, applied to the IHTMLEventObj2 view.
	 */
	IHTMLEventObj2 getHTMLEventObj2() throws ComException {
		if (_htmleventobj2 == null) {
			_htmleventobj2 = IHTMLEventObj2.cast(_dispatch);
		}
		return _htmleventobj2;
	}

	public int setPropertyName(String p) throws ComException {
		return getHTMLEventObj2().setPropertyName(p);
	}
	public String getPropertyName() throws ComException {
		return getHTMLEventObj2().getPropertyName();
	}
	public int setDataFld(String p) throws ComException {
		return getHTMLEventObj2().setDataFld(p);
	}
	public String getDataFld() throws ComException {
		return getHTMLEventObj2().getDataFld();
	}
	/**
	 * A null collection is passed on as null. Otherwise its IHTMLElementCollection view is
	 * unwrapped and handed to IHTMLEventObj2.
	 */
	public int boundElements(HTMLElementCollection elements) throws ComException {
		return getHTMLEventObj2().boundElements(elements != null ? elements.getHTMLElementCollection() : null);
	}
	public HTMLElementCollection getBoundElements() throws ComException {
		IHTMLElementCollection ihtmlelementcollection = getHTMLEventObj2().getBoundElements();
		return ihtmlelementcollection != null ? new HTMLElementCollection(ihtmlelementcollection) : null;
	}
	/**
	 * Writes by dispatch ID 1035, while getRepeat reads through IHTMLEventObj2. Reading the value
	 * back can therefore trigger that cast on its first call.
	 */
	public void setRepeat(boolean repeat) {
		// <Property dispIdNumber="1035" propRequestKind="put" idlName="repeat">
		Variant repeat$variant = new Variant(repeat);
		try {
			getAutomation().setProperty(1035, repeat$variant);
		} finally { repeat$variant.dispose(); }
	}
	public boolean getRepeat() throws ComException {
		// <Property dispIdNumber="1035" idlName="repeat">
		return getHTMLEventObj2().getRepeat();
	}
	public int setSrcUrn(String p) throws ComException {
		return getHTMLEventObj2().setSrcUrn(p);
	}
	public String getSrcUrn() throws ComException {
		return getHTMLEventObj2().getSrcUrn();
	}
	/**
	 * A null element is passed as null. Otherwise its IHTMLElement view is unwrapped and handed to
	 * IHTMLEventObj2. fromElement and toElement below do the same.
	 */
	public int srcElement(HTMLElement p) throws ComException {
		return getHTMLEventObj2().srcElement(p != null ? p.getHTMLElement() : null);
	}
	/**
	 * These key-state setters write by dispatch IDs 1002, 1003 and 1004, the same IDs that
	 * getAltKey, getCtrlKey and getShiftKey read through IHTMLEventObj.
	 */
	public void setAltKey(boolean p) {
		// <Property dispIdNumber="1002" propRequestKind="put" idlName="altKey">
		Variant p$variant = new Variant(p);
		try {
			getAutomation().setProperty(1002, p$variant);
		} finally { p$variant.dispose(); }
	}
	public void setCtrlKey(boolean p) {
		// <Property dispIdNumber="1003" propRequestKind="put" idlName="ctrlKey">
		Variant p$variant = new Variant(p);
		try {
			getAutomation().setProperty(1003, p$variant);
		} finally { p$variant.dispose(); }
	}
	public void setShiftKey(boolean p) {
		// <Property dispIdNumber="1004" propRequestKind="put" idlName="shiftKey">
		Variant p$variant = new Variant(p);
		try {
			getAutomation().setProperty(1004, p$variant);
		} finally { p$variant.dispose(); }
	}
	public int fromElement(HTMLElement p) throws ComException {
		return getHTMLEventObj2().fromElement(p != null ? p.getHTMLElement() : null);
	}
	public int toElement(HTMLElement p) throws ComException {
		return getHTMLEventObj2().toElement(p != null ? p.getHTMLElement() : null);
	}
	/**
	 * From here on the setters use IHTMLEventObj2, while their getters above use IHTMLEventObj. On
	 * a wrapper built from IHTMLEventObj, the first such set casts and caches a second view.
	 */
	public int setButton(int p) throws ComException {
		return getHTMLEventObj2().setButton(p);
	}
	public int setType(String p) throws ComException {
		return getHTMLEventObj2().setType(p);
	}
	public int setQualifier(String p) throws ComException {
		return getHTMLEventObj2().setQualifier(p);
	}
	public int setReason(int p) throws ComException {
		return getHTMLEventObj2().setReason(p);
	}
	public int setX(int p) throws ComException {
		return getHTMLEventObj2().setX(p);
	}
	public int setY(int p) throws ComException {
		return getHTMLEventObj2().setY(p);
	}
	public int setClientX(int p) throws ComException {
		return getHTMLEventObj2().setClientX(p);
	}
	public int setClientY(int p) throws ComException {
		return getHTMLEventObj2().setClientY(p);
	}
	public int setOffsetX(int p) throws ComException {
		return getHTMLEventObj2().setOffsetX(p);
	}
	public int setOffsetY(int p) throws ComException {
		return getHTMLEventObj2().setOffsetY(p);
	}
	public int setScreenX(int p) throws ComException {
		return getHTMLEventObj2().setScreenX(p);
	}
	public int setScreenY(int p) throws ComException {
		return getHTMLEventObj2().setScreenY(p);
	}
	
	/**
	 * Same reference rule as the other constructors, filling only the IHTMLEventObj3 field.
	 */
	protected HTMLEventObj(IHTMLEventObj3 originator) {
		super(originator);
		_htmleventobj3 = originator;
		_htmleventobj3.AddRef();
	}
	IHTMLEventObj3 getHTMLEventObj3() throws ComException {
		if (_htmleventobj3 == null) {
			_htmleventobj3 = IHTMLEventObj3.cast(_dispatch);
		}
		return _htmleventobj3;
	}

	/**
	 * Each getter in this group casts and caches IHTMLEventObj3 on its first call.
	 */
	public boolean getContentOverflow() throws ComException {
		return getHTMLEventObj3().getContentOverflow();
	}
	/**
	 * Writes by dispatch ID 1039, while getShiftLeft reads through IHTMLEventObj3. setAltLeft and
	 * setCtrlLeft pair with their getters the same way, using IDs 1040 and 1041.
	 */
	public void setShiftLeft(boolean shiftLeft) {
		// <Property dispIdNumber="1039" propRequestKind="put" idlName="shiftLeft">
		Variant shiftLeft$variant = new Variant(shiftLeft);
		try {
			getAutomation().setProperty(1039, shiftLeft$variant);
		} finally { shiftLeft$variant.dispose(); }
	}
	public boolean getShiftLeft() throws ComException {
		// <Property dispIdNumber="1039" idlName="shiftLeft">
		return getHTMLEventObj3().getShiftLeft();
	}
	public void setAltLeft(boolean altLeft) {
		// <Property dispIdNumber="1040" propRequestKind="put" idlName="altLeft">
		Variant altLeft$variant = new Variant(altLeft);
		try {
			getAutomation().setProperty(1040, altLeft$variant);
		} finally { altLeft$variant.dispose(); }
	}
	public boolean getAltLeft() throws ComException {
		// <Property dispIdNumber="1040" idlName="altLeft">
		return getHTMLEventObj3().getAltLeft();
	}
	public void setCtrlLeft(boolean ctrlLeft) {
		// <Property dispIdNumber="1041" propRequestKind="put" idlName="ctrlLeft">
		Variant ctrlLeft$variant = new Variant(ctrlLeft);
		try {
			getAutomation().setProperty(1041, ctrlLeft$variant);
		} finally { ctrlLeft$variant.dispose(); }
	}
	public boolean getCtrlLeft() throws ComException {
		// <Property dispIdNumber="1041" idlName="ctrlLeft">
		return getHTMLEventObj3().getCtrlLeft();
	}
	public int getBehaviorCookie() throws ComException {
		return getHTMLEventObj3().getBehaviorCookie();
	}
	public int getBehaviorPart() throws ComException {
		return getHTMLEventObj3().getBehaviorPart();
	}
	public String getNextPage() throws ComException {
		return getHTMLEventObj3().getNextPage();
	}
	
	/**
	 * Same reference rule as the other constructors, filling only the IHTMLEventObj4 field.
	 */
	protected HTMLEventObj(IHTMLEventObj4 originator) {
		super(originator);
		_htmleventobj4 = originator;
		_htmleventobj4.AddRef();
	}
	IHTMLEventObj4 getHTMLEventObj4() throws ComException {
		if (_htmleventobj4 == null) {
			_htmleventobj4 = IHTMLEventObj4.cast(_dispatch);
		}
		return _htmleventobj4;
	}

	/**
	 * The only member that uses IHTMLEventObj4. It casts and caches that view on its first call.
	 */
	public int getWheelDelta() throws ComException {
		return getHTMLEventObj4().getWheelDelta();
	}

	/**
	 * Cleanup resources associated with this object.
	 */
	@Override
	public void dispose() {
		// super.dispose runs first. Each cached view is then released once and set to null, so
		// calling dispose again releases nothing more from these fields.
		super.dispose();
		if (_htmleventobj != null) { _htmleventobj.Release(); _htmleventobj = null; }
		if (_htmleventobj2 != null) { _htmleventobj2.Release(); _htmleventobj2 = null; }
		if (_htmleventobj3 != null) { _htmleventobj3.Release(); _htmleventobj3 = null; }
		if (_htmleventobj4 != null) { _htmleventobj4.Release(); _htmleventobj4 = null; }
	}
	/**
	 * Return a copy of this object, cloned in a non-disposed state.
	 */
	@Override
	public HTMLEventObj clone() {
		// The copy holds the same interface fields, so each non-null one gets one extra AddRef.
		// The original and the copy can then each release one reference in their own dispose.
		HTMLEventObj cloned = (HTMLEventObj)super.clone();
		if (_htmleventobj != null) _htmleventobj.AddRef();
		if (_htmleventobj2 != null) _htmleventobj2.AddRef();
		if (_htmleventobj3 != null) _htmleventobj3.AddRef();
		if (_htmleventobj4 != null) _htmleventobj4.AddRef();
		return cloned;
	}
}
