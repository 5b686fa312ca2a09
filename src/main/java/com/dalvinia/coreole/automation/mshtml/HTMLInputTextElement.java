/*
 * Wraps an MSHTML text input element, giving typed access to its value, name, size, length limit,
 * disabled and read-only state, plus select. Its one interface is either AddRef'd by the
 * constructor or cast lazily from the shared _dispatch, and dispose releases it. clone adds a
 * reference so each copy releases its own. The status, disabled and readOnly writes go by dispatch
 * ID through getAutomation(), with booleans wrapped in a temporary Variant.
 */
package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLInputTextElement;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wrapper for the IHTMLInputTextElement COM interface.
 * 
 * @see com.dalvinia.com.client.mshtml.IHTMLInputTextElement
 */
public class HTMLInputTextElement extends AutomationObject {

	private IHTMLInputTextElement _htmlinputtextelement;

	/**
	 * Releases the caller's dispatch in finally even if the cast throws. Returns null for a null
	 * dispatch or a null cast, and otherwise a wrapper that holds its own reference.
	 */
	public static HTMLInputTextElement attemptCastAndRelease(IDispatch dispatch) throws ComException {
		if (dispatch == null) return null;
		try {
			IHTMLInputTextElement result = IHTMLInputTextElement.attemptCast(dispatch);
			return result != null ? new HTMLInputTextElement(result) : null;
		} finally { dispatch.Release(); }
	}
	public static HTMLInputTextElement attemptCast(AutomationObject source) throws ComException {
		if (source == null) return null;
		return attemptCastAndRelease(source.getDispatch());
	}
	
	/**
	 * The AddRef here is balanced by the Release in dispose, so the caller still owns and must
	 * release its own reference.
	 */
	protected HTMLInputTextElement(IHTMLInputTextElement originator) {
		super(originator);
		_htmlinputtextelement = originator;
		_htmlinputtextelement.AddRef();
	}
	/**
	 * Casts _dispatch only while the field is null and reuses the cached view afterwards.
	 */
	IHTMLInputTextElement getHTMLInputTextElement() throws ComException {
		if (_htmlinputtextelement == null) {
			_htmlinputtextelement = IHTMLInputTextElement.cast(_dispatch);
		}
		return _htmlinputtextelement;
	}

	public String getType() throws ComException {
		return getHTMLInputTextElement().getType();
	}
	public int setValue(String p) throws ComException {
		return getHTMLInputTextElement().setValue(p);
	}
	public String getValue() throws ComException {
		return getHTMLInputTextElement().getValue();
	}
	public int setName(String p) throws ComException {
		return getHTMLInputTextElement().setName(p);
	}
	public String getName() throws ComException {
		return getHTMLInputTextElement().getName();
	}
	/**
	 * The caller's Variant is passed through and not disposed here. getStatus returns the Variant
	 * that getProperty yields for the same dispatch ID.
	 */
	public void setStatus(Variant p) {
		// <Property dispIdNumber="2021" propRequestKind="put" idlName="status">
		getAutomation().setProperty(2021, p);
	}
	public Variant getStatus() {
		// <Property dispIdNumber="2021" idlName="status">
		return getAutomation().getProperty(2021);
	}
	/**
	 * The temporary Variant is freed in finally even if setProperty throws. The typed getter reads
	 * the same property through the interface.
	 */
	public void setDisabled(boolean p) {
		// <Property dispIdNumber="-2147418036" propRequestKind="put" idlName="disabled">
		Variant p$variant = new Variant(p);
		try {
			getAutomation().setProperty(-2147418036, p$variant);
		} finally { p$variant.dispose(); }
	}
	public boolean getDisabled() throws ComException {
		// <Property dispIdNumber="-2147418036" idlName="disabled">
		return getHTMLInputTextElement().getDisabled();
	}
	public int setSize(int p) throws ComException {
		return getHTMLInputTextElement().setSize(p);
	}
	public int getSize() throws ComException {
		return getHTMLInputTextElement().getSize();
	}
	public int setMaxLength(int p) throws ComException {
		return getHTMLInputTextElement().setMaxLength(p);
	}
	public int getMaxLength() throws ComException {
		return getHTMLInputTextElement().getMaxLength();
	}
	public int select() throws ComException {
		return getHTMLInputTextElement().select();
	}
	public void setReadOnly(boolean p) {
		// <Property dispIdNumber="2005" propRequestKind="put" idlName="readOnly">
		Variant p$variant = new Variant(p);
		try {
			getAutomation().setProperty(2005, p$variant);
		} finally { p$variant.dispose(); }
	}
	public boolean getReadOnly() throws ComException {
		// <Property dispIdNumber="2005" idlName="readOnly">
		return getHTMLInputTextElement().getReadOnly();
	}

	/**
	 * Cleanup resources associated with this object.
	 */
	@Override
	public void dispose() {
		super.dispose();
		// Releases the cached view once and nulls it, so a second dispose does not release it
		// again.
		if (_htmlinputtextelement != null) { _htmlinputtextelement.Release(); _htmlinputtextelement = null; }
	}
	/**
	 * Return a copy of this object, cloned in a non-disposed state.
	 */
	@Override
	public HTMLInputTextElement clone() {
		// The copy holds the same interface field, so an extra AddRef lets the original and the
		// copy each release one reference in dispose.
		HTMLInputTextElement cloned = (HTMLInputTextElement)super.clone();
		if (_htmlinputtextelement != null) _htmlinputtextelement.AddRef();
		return cloned;
	}
}
