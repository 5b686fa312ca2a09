package com.dalvinia.com.client.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.coreole.CoreOlePlugin;
import com.dalvinia.coreole.OleTools;

import org.eclipse.swt.internal.ole.win32.COM;
import org.eclipse.swt.internal.ole.win32.GUID;
import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/**
 * Wraps a raw IHTMLInputTextElement pointer and calls members by vtable slot. Slots 0 to 6 belong
 * to IUnknown and IDispatch, so the first own member is at 7. Every index must follow the native
 * declaration order.
 */
public class IHTMLInputTextElement extends IDispatch {

	public IHTMLInputTextElement(int pUnknown) {
		super(pUnknown);
	}

	/**
	 * Returns the type of the object.
	 * 
	 * @return a System.String object that indicates the type of the object,
	 *         expressed as an input type identifier string.
	 * 
	 * @UnmanagedMethod get_type
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public String getType() throws ComException {
		// Starts at 0 so that, if the call fails before writing a string, the finally block frees
		// nothing. SysFreeString ignores a null BSTR.
		int[] rc = {0};
		try {
			// expectSuccess checks the HRESULT before rc[0] is read as a string.
			CoreOlePlugin.expectSuccess(COM.VtblCall(7, this.getAddress(), rc));
			// The String is built before the finally block runs, so the returned value outlives
			// the freed BSTR.
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}		
	}

	/**
	 * Sets the default value of the object.
	 * 
	 * @param value
	 * 
	 * @VsProperty value
	 * @UnmanagedProperty put_value
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int setValue(String value) {
		// The caller owns an [in] BSTR, so it is freed after the call whether or not the call
		// succeeded.
		int bstrVal = OleTools.toBSTR(value);
		try {
			// The HRESULT is returned unchecked, so callers must test it themselves.
			return COM.VtblCall(8, this.getAddress(), bstrVal);
		} finally {
			COM.SysFreeString(bstrVal);
		}		
	}

	/**
	 * Retrieves the default value of the object.
	 * 
	 * @return a System.String object that specifies the default value.
	 * 
	 * @VsProperty value
	 * @UnmanagedProperty get_value
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public String getValue() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(9, this.getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}		
	}
	
	/**
	 * Sets or retrieves the value of the Name property for the object
	 * 
	 * @param name
	 * 
	 * @VsProperty name
	 * @UnmanagedProperty put_name
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int setName(String name) {
		int bstrName = OleTools.toBSTR(name);
		try {
			return COM.VtblCall(10, this.getAddress(), bstrName);
		} finally {
			COM.SysFreeString(bstrName);
		}		
	}

	/**
	 * Sets or retrieves the value of the Name property for the object
	 * 
	 * @return a System.String object that specifies the name value.
	 * 
	 * @VsProperty name
	 * @UnmanagedProperty get_name
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public String getName() throws ComException {
		int[] rc = {0};
		try {
			CoreOlePlugin.expectSuccess(COM.VtblCall(11, this.getAddress(), rc));
			return OleTools.fromBSTR(rc[0]);
		} finally {
			COM.SysFreeString(rc[0]);
		}		
	}

	/**
	 * Sets or retrieves how to put the object in the disabled state.
	 * 
	 * @return a System.Boolean that indicates a disabled value. The default is
	 *         VARIANT_FALSE, which indicates that the element is enabled.
	 * 
	 * @VsProperty disabled
	 * @UnmanagedProperty get_disabled
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public boolean getDisabled() throws ComException {
		int[] rc = {0};
		// Slots 12 to 14 are not wrapped but still count toward this index.
		CoreOlePlugin.expectSuccess(COM.VtblCall(15, this.getAddress(), rc));
		// VARIANT_TRUE is -1, so any nonzero value is read as true instead of comparing with 1.
		return rc[0] != 0;
	}

	/**
	 * Retrieves an IHTMLFormElement interface to the form that encloses the
	 * object.
	 * 
	 * @VsProperty form
	 * @UnmanagedProperty get_form
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public IHTMLFormElement getForm() throws ComException {
		int[] rc = {0};
		CoreOlePlugin.expectSuccess(COM.VtblCall(16, this.getAddress(), rc));
		// A zero out pointer means no enclosing form and yields null instead of a wrapper around
		// address 0.
		return rc[0] != 0 ? new IHTMLFormElement(rc[0]) : null;
	}
	
	/**
	 * Sets or retrieves the width, in characters, of the object.
	 * 
	 * @param newVal
	 * 
	 * @VsProperty size
	 * @UnmanagedProperty put_size
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int setSize(int newVal) {
		// The width goes by value, so there is nothing to free. The HRESULT is returned unchecked.
		return COM.VtblCall(19, this.getAddress(), newVal);
	}

	/**
	 * Sets or retrieves the width, in characters, of the object.
	 * 
	 * @return a Number that specifies a zero-based integer, indicating how many
	 *         characters wide the text box appears, expressed as an integer.
	 * 
	 * @VsProperty size
	 * @UnmanagedProperty get_size
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int getSize() throws ComException {
		int[] rc = {0};
		CoreOlePlugin.expectSuccess(COM.VtblCall(20, this.getAddress(), rc));
		return rc[0];
	}
	
	/**
	 * Sets or retrieves the maximum number of characters that the user can
	 * enter in a text element.
	 * 
	 * @param newVal
	 * 
	 * @VsProperty maxLength
	 * @UnmanagedProperty put_maxLength
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int setMaxLength(int newVal) {
		return COM.VtblCall(21, this.getAddress(), newVal);
	}

	/**
	 * Sets or retrieves the maximum number of characters that the user can
	 * enter in a text element.
	 * 
	 * @return a Number that specifies a zero-based value, indicating the
	 *         maximum number of characters allowed in the text element. The
	 *         default is resolved by the browser.
	 * 
	 * @VsProperty maxLength
	 * @UnmanagedProperty get_maxLength
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int getMaxLength() throws ComException {
		int[] rc = {0};
		CoreOlePlugin.expectSuccess(COM.VtblCall(22, this.getAddress(), rc));
		return rc[0];
	}

	/**
	 * Selects the text in the input area of the object.
	 * 
	 * @UnmanagedMethod select
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public int select() {
		return COM.VtblCall(23, this.getAddress());
	}

	/**
	 * Sets or retrieves whether the object is read-only.
	 * 
	 * @return a System.Boolean which is VARIANT_TRUE if the object is
	 *         read-only, or VARIANT_FALSE if the object is not read-only. The
	 *         default is VARIANT_FALSE.
	 * 
	 * @VsProperty readOnly
	 * @UnmanagedProperty get_readOnly
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public boolean getReadOnly() throws ComException {
		int[] rc = {0};
		// The index jumps from 23 to 29 because members in between are not wrapped here.
		CoreOlePlugin.expectSuccess(COM.VtblCall(29, this.getAddress(), rc));
		return rc[0] != 0;
	}

	/**
	 * To display a range of text in a window, a marquee element, the body of a
	 * document, a button, or a text box element, use the createTextRange method
	 * of TextRange to transform the common element into a TextRange object.
	 * 
	 * @return an IHTMLTxtRange object that contains the results.
	 * 
	 * @UnmanagedMethod createTextRange
	 * @UnmanagedInterface IHTMLInputTextElement
	 */
	public IHTMLTxtRange createTextRange() throws ComException {
		int[] rc = {0};
		CoreOlePlugin.expectSuccess(COM.VtblCall(30, this.getAddress(), rc));
		// A zero pointer yields null. Otherwise the wrapper holds the reference the callee handed
		// out.
		return rc[0] != 0 ? new IHTMLTxtRange(rc[0]) : null;
	}
	
	public final static GUID IID_IHTMLInputTextElement = CoreOlePlugin.stringToGuid("{3050f2a6-98b5-11cf-bb82-00aa00bdce0b}");

	/**
	 * Allows Java to gracefully decline an inappropriate cast.
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLInputTextElement attemptCast(IUnknown unknown) throws ComException {
		// A zero pointer from OleTools.attemptCast becomes null, so callers test for null instead
		// of catching an exception.
		final int pUnknown = OleTools.attemptCast(unknown, IID_IHTMLInputTextElement);
		return pUnknown != 0 ? new IHTMLInputTextElement(pUnknown) : null;
	}
	
	/**
	 * Does a QueryInterface for an instance of this interface
	 * 
	 * @param unknown
	 * @return
	 * @throws ComException
	 */
	public static IHTMLInputTextElement cast(IUnknown unknown) throws ComException {

		// A null input short-circuits to null without touching COM.
		if(unknown == null) {
			return null;
		}
		
		final int[] ret = new int[1];	// for OUT values
		// Unlike attemptCast, a failing QueryInterface HRESULT goes through expectSuccess.
		CoreOlePlugin.expectSuccess( unknown.QueryInterface(IID_IHTMLInputTextElement, ret) );

		// Zero is still checked after success so that a wrapper never holds address 0.
		return ret[0] != 0 ? new IHTMLInputTextElement(ret[0]) : null;
	}
}
