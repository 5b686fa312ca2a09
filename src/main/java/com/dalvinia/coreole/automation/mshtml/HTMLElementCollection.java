package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLElement2;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection2;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection3;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Type covering the Automation interface IHTMLElementCollection.
 */
public class HTMLElementCollection extends AutomationObject {
	/**
	 * Each field holds at most one owned reference, set by a constructor with an AddRef or by its
	 * getter on first use, and released in dispose.
	 */
	private IHTMLElementCollection _htmlelementcollection;
	private IHTMLElementCollection2 _htmlelementcollection2;
	private IHTMLElementCollection3 _htmlelementcollection3;

	public HTMLElement item(int name) throws ComException {
		// The same index Variant is passed as both arguments of the call.
		Variant v1 = new Variant(name);
		Variant v2 = null;
		try
		{
			
			// This is invoked by id through the generic Automation object.
			v2 = getAutomation().invoke(0, new Variant[] {v1, v1});
		
		}
		finally {
			// v1 is disposed before the result is inspected, even if invoke throws, because only
			// v2 is needed afterwards.
			v1.dispose();
		}
		// an empty variant means there is no element at that position
		if (v2 != null && v2.getType() != 0)
		{
			try {
				// The element is wrapped through IHTMLElement2, so the returned HTMLElement casts
				// to IHTMLElement on first use. v2 is disposed whether the cast matches or throws,
				// and the wrapper keeps its own reference from the constructor's AddRef.
				IHTMLElement2 ret2 = IHTMLElement2.attemptCast(v2.getDispatch());
				return (ret2 != null) ? new HTMLElement(ret2) : null;
			} finally {
				v2.dispose();
			}
		}
		// A null result or an empty Variant gives null.
		return null;
	}

	/**
	 * If the <code>IDispatch<code> covers an object of the type IHTMLElementCollection, returns an object of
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
	public static HTMLElementCollection attemptCastAndRelease(IDispatch dispatch) throws ComException {
		// A null dispatch gives null, and nothing is released.
		if (dispatch == null) {
			return null;
		} else {
			try {
				// dispatch is released in finally whether the cast matches or not. The wrapper has
				// already taken its own reference through the constructor's AddRef.
				IHTMLElementCollection collection = IHTMLElementCollection.attemptCast(dispatch);
				return collection != null ? new HTMLElementCollection(collection) : null;
			} finally {
				dispatch.Release();
			}
		}
	}

	/**
	 * If the <code>Automation<code> object covers an object of the type IHTMLElementCollection, returns an object of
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
	public static HTMLElementCollection attemptCast(AutomationObject other) throws ComException {
		// attemptCastAndRelease releases what getDispatch returns, so other keeps working only if
		// getDispatch hands out a reference of its own.
		return (other == null) ? null : attemptCastAndRelease(other.getDispatch());
	}

	/**
	 * Constructs a <code>HTMLElementCollection</code> object from a <code>IHTMLElementCollection</code>
	 * object.
	 * 
	 * @param htmlelementcollection <code>IHTMLElementCollection</code> object with which to
	 * create this <code>HTMLElementCollection</code> object.
	 */
	protected HTMLElementCollection(IHTMLElementCollection htmlelementcollection) {
		// Only _htmlelementcollection is set; the other two fields are cast lazily by their
		// getters.
		super(htmlelementcollection);
		_htmlelementcollection = htmlelementcollection;
		_htmlelementcollection.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElementCollection</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElementCollection</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElementCollection getHTMLElementCollection() throws ComException {
		// This casts on first use and caches the result until dispose, which sets the field back
		// to null.
		if (_htmlelementcollection == null) {
			_htmlelementcollection = IHTMLElementCollection.cast(_dispatch);
		}
		
		return _htmlelementcollection;
	}

	public String TOSTRING() throws ComException {
		return getHTMLElementCollection().TOSTRING();
	}

	public int setLength(int p) throws ComException {
		return getHTMLElementCollection().setLength(p);
	}

	public int getLength() throws ComException {
		return getHTMLElementCollection().getLength();
	}

	/**
	 * Constructs a <code>HTMLElementCollection</code> object from a <code>IHTMLElementCollection2</code>
	 * object.
	 * 
	 * @param htmlelementcollection2 <code>IHTMLElementCollection2</code> object with which to
	 * create this <code>HTMLElementCollection</code> object.
	 */
	protected HTMLElementCollection(IHTMLElementCollection2 htmlelementcollection2) {
		super(htmlelementcollection2);
		_htmlelementcollection2 = htmlelementcollection2;
		_htmlelementcollection2.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElementCollection2</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElementCollection2</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElementCollection2 getHTMLElementCollection2() throws ComException {
		if (_htmlelementcollection2 == null) {
			_htmlelementcollection2 = IHTMLElementCollection2.cast(_dispatch);
		}
		
		return _htmlelementcollection2;
	}

	/**
	 * Constructs a <code>HTMLElementCollection</code> object from a <code>IHTMLElementCollection3</code>
	 * object.
	 * 
	 * @param htmlelementcollection3 <code>IHTMLElementCollection3</code> object with which to
	 * create this <code>HTMLElementCollection</code> object.
	 */
	protected HTMLElementCollection(IHTMLElementCollection3 htmlelementcollection3) {
		super(htmlelementcollection3);
		_htmlelementcollection3 = htmlelementcollection3;
		_htmlelementcollection3.AddRef();
	}

	/**
	 * Returns the <code>IHTMLElementCollection3</code> object represented by this object.
	 * 
	 * @return the <code>IHTMLElementCollection3</code> object represented by this object.
	 * 
	 * @exception ComException if <code>cast</code> fails.
	 */
	IHTMLElementCollection3 getHTMLElementCollection3() throws ComException {
		if (_htmlelementcollection3 == null) {
			_htmlelementcollection3 = IHTMLElementCollection3.cast(_dispatch);
		}
		
		return _htmlelementcollection3;
	}

	public void dispose() {
		// Each non-null interface is released once and set to null, so a second dispose releases
		// nothing more.
		super.dispose();
		if (_htmlelementcollection != null) {
			_htmlelementcollection.Release();
			_htmlelementcollection = null;
		}
		if (_htmlelementcollection2 != null) {
			_htmlelementcollection2.Release();
			_htmlelementcollection2 = null;
		}
		if (_htmlelementcollection3 != null) {
			_htmlelementcollection3.Release();
			_htmlelementcollection3 = null;
		}
	}

	public HTMLElementCollection clone() {
		// Each non-null field gets one more AddRef, so the clone and this object can each release
		// it in dispose.
		HTMLElementCollection _cloned = (HTMLElementCollection)super.clone();
		if (_htmlelementcollection != null) {
			_htmlelementcollection.AddRef();
		}
		if (_htmlelementcollection2 != null) {
			_htmlelementcollection2.AddRef();
		}
		if (_htmlelementcollection3 != null) {
			_htmlelementcollection3.AddRef();
		}
		return _cloned;
	}
}
