package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLDocument2;
import com.dalvinia.com.client.mshtml.IHTMLEventObj;
import com.dalvinia.com.client.mshtml.IHTMLWindow2;
import com.dalvinia.com.client.mshtml.IHTMLWindow3;
import com.dalvinia.com.client.mshtml.IHTMLWindow4;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Represents a window, frameset, or iframe element. Use <code>HTMLWindow</code>
 * to reference and manipulate the Window and related system objects.
 */
public class HTMLWindow extends AutomationObject {
	/**
	 * Each field caches one interface of the same window and stays null until it is used. dispose
	 * releases every non-null field and clone adds a reference to each, so anything that fills a
	 * field must keep those in step.
	 */
	private IHTMLWindow2 _htmlwindow2;
	private IHTMLWindow3 _htmlwindow3;
	private IHTMLWindow4 _htmlwindow4;

	/**
	 * Creates a new wrapper for an automation object IDispatch, and releases
	 * the given IDispatch as soon as we are done.
	 * 
	 * @param dispatch
	 *            The {@link IDispatch} to use as the backing
	 *            for this wrapper
	 * @return The wrapper that was created, or <code>null</code> if
	 *         <code>IHTMLWindow2</code> isn't supported by the
	 *         {@link IDispatch}
	 */
	public static HTMLWindow attemptCastAndRelease(IDispatch dispatch)
			throws ComException {
		// A null dispatch returns null before the try, so nothing is released in that case.
		if (dispatch == null)
			return null;

		// The finally releases the caller's dispatch whether the cast succeeds, returns null or
		// throws. The caller must not release it again.
		try {
			IHTMLWindow2 cointerface = IHTMLWindow2.attemptCast(dispatch);
			// The constructor takes its own reference, so the wrapper outlives the Release below.
			return cointerface != null ? new HTMLWindow(cointerface) : null;
		} finally {
			dispatch.Release();
		}
	}

	/**
	 * As {@link #attemptCastAndRelease(IDispatch)}, but using an existing
	 * {@link AutomationObject} instead
	 * 
	 * @param automation
	 *            The automation object with the {@link IDispatch} for the
	 *            automation object
	 * @return The wrapper that was created, or <code>null</code> if
	 *         <code>IHTMLWindow2</code> isn't supported by the
	 *         {@link IDispatch}
	 */
	public static HTMLWindow attemptCast(AutomationObject automation)
			throws ComException {
		if (automation == null)
			return null;

		// The dispatch from getDispatch is released inside attemptCastAndRelease. The automation
		// object passed in is left undisposed.
		return HTMLWindow.attemptCastAndRelease(automation.getDispatch());
	}

	protected HTMLWindow(IHTMLWindow2 cointerface) {
		super(cointerface);
		this._htmlwindow2 = cointerface;
		// Balances the Release in dispose. The caller keeps ownership of the reference it passed
		// in.
		this._htmlwindow2.AddRef();
	}

	/**
	 * Null only for windows built from IHTMLWindow3 or IHTMLWindow4. The interface is then cast
	 * from _dispatch on first use and cached until dispose.
	 */
	IHTMLWindow2 getHTMLWindow2() throws ComException {
		if (_htmlwindow2 == null) {
			_htmlwindow2 = IHTMLWindow2.cast(_dispatch);
		}
		return _htmlwindow2;
	}

	protected HTMLWindow(IHTMLWindow3 cointerface) {
		super(cointerface);
		this._htmlwindow3 = cointerface;
		this._htmlwindow3.AddRef();
	}

	IHTMLWindow3 getHTMLWindow3() throws ComException {
		if (_htmlwindow3 == null) {
			_htmlwindow3 = IHTMLWindow3.cast(_dispatch);
		}
		return _htmlwindow3;
	}

	/**
	 * Sets or retrieves the default text appearing in the status bar.
	 * 
	 */
	public int setDefaultStatus(String v) throws ComException {
		return getHTMLWindow2().setDefaultStatus(v);
	}

	/**
	 * Sets or retrieves the default text appearing in the status bar.
	 * 
	 */
	public String getDefaultStatus() throws ComException {
		return getHTMLWindow2().getDefaultStatus();
	}

	/**
	 * Sets or retrieves the text in the status bar at the bottom of the
	 * browser.
	 * 
	 */
	public int setStatus(String v) throws ComException {
		return getHTMLWindow2().setStatus(v);
	}

	/**
	 * Sets or retrieves the text in the status bar at the bottom of the
	 * browser.
	 * 
	 */
	public String getStatus() throws ComException {
		return getHTMLWindow2().getStatus();
	}

	/**
	 * Cancels a time-out set with <code>setTimeout</code>.
	 * 
	 */
	public int clearTimeout(int v) throws ComException {
		return getHTMLWindow2().clearTimeout(v);
	}

	/**
	 * Displays a message box with a message and an OK button.
	 * 
	 */
	public int alert(String v) throws ComException {
		return getHTMLWindow2().alert(v);
	}

	/**
	 * Displays a confirmation dialog box with the specified message and an
	 * <code>OK</code> and a <code>Cancel</code> button.
	 * 
	 */
	public boolean confirm(String v) throws ComException {
		return getHTMLWindow2().confirm(v);
	}

	/**
	 * Displays a dialog box with a message and an input field.
	 * 
	 */
	public Variant prompt(String v, String defstr) {
		// v_v is created before the outer try and v_defstr inside it. Whichever step throws, each
		// Variant already created is disposed exactly once.
		Variant v_v = new Variant(v);
		try {
			Variant v_defstr = new Variant(defstr);
			try {
				// Arguments are positional: the message first, then the default text. The returned
				// Variant is not disposed here and belongs to the caller.
				Variant result = getAutomation().invoke(1111,
						new Variant[] { v_v, v_defstr });

				return result;
			} finally {
				v_defstr.dispose();
			}
		} finally {
			v_v.dispose();
		}
	}

	/**
	 * Closes the current browser window or HTML application.
	 * 
	 */
	public int close() throws ComException {
		return getHTMLWindow2().close();
	}

	/**
	 * Specifies the window that created the current window (stored as a
	 * WindowProxy object), or <code>null</code> if there is no such window. When
	 * one window creates a second, the window property of the code running in
	 * the first window refers to the first window, rather than the second, and
	 * the opener property of the code running in the second window refers to
	 * the first.
	 * 
	 */
	public void setOpener(Variant v) {
		getAutomation().setProperty(4, v);
	}

	/**
	 * Specifies the window that created the current window (stored as a
	 * WindowProxy object), or <code>null</code> if there is no such window. When
	 * one window creates a second, the window property of the code running in
	 * the first window refers to the first window, rather than the second, and
	 * the opener property of the code running in the second window refers to
	 * the first.
	 * 
	 */
	public Variant getOpener() {
		return getAutomation().getProperty(4);
	}

	/**
	 * Sets the name of the window, frame or iframe window.
	 * 
	 */
	public int setName(String v) throws ComException {
		return getHTMLWindow2().setName(v);
	}

	/**
	 * Returns the name of the window, frame or iframe window.
	 * 
	 */
	public String getName() throws ComException {
		return getHTMLWindow2().getName();
	}

	/**
	 * For nested windows, returns the parent window object.
	 * 
	 */
	public HTMLWindow getParent() throws ComException {
		// Each call returns a new wrapper with its own reference, even when it wraps this same
		// window. Each result is released only by its own dispose. A null interface maps to null.
		IHTMLWindow2 cointerface = getHTMLWindow2().getParent();
		return cointerface != null ? new HTMLWindow(cointerface) : null;
	}

	/**
	 * References the current window or frame.
	 * 
	 */
	public HTMLWindow getSelf() throws ComException {
		IHTMLWindow2 cointerface = getHTMLWindow2().getSelf();
		return cointerface != null ? new HTMLWindow(cointerface) : null;
	}

	/**
	 * For nested windows, returns the parent, grandparent, and so forth of the
	 * current window. If the window has no nesting, this property returns the
	 * current window.
	 * 
	 */
	public HTMLWindow getTop() throws ComException {
		IHTMLWindow2 cointerface = getHTMLWindow2().getTop();
		return cointerface != null ? new HTMLWindow(cointerface) : null;
	}

	/**
	 * References the current window or frame.
	 * 
	 */
	public HTMLWindow getWindow() throws ComException {
		IHTMLWindow2 cointerface = getHTMLWindow2().getWindow();
		return cointerface != null ? new HTMLWindow(cointerface) : null;
	}

	/**
	 * Navigates to a defined URL.
	 * 
	 */
	public int navigate(String v) throws ComException {
		return getHTMLWindow2().navigate(v);
	}

	/**
	 * Retrieves the HTMLDocument object for the window. For more information,
	 * see HTMLDocument.
	 * 
	 */
	public HTMLDocument getDocument() throws ComException {
		IHTMLDocument2 cointerface = getHTMLWindow2().getDocument();
		// A null document maps to null rather than to an empty wrapper, so callers must check the
		// result.
		return cointerface != null ? new HTMLDocument(cointerface) : null;
	}

	/**
	 * Retrieves the event object for the window.
	 * 
	 */
	public HTMLEventObj getEvent() throws ComException {
		IHTMLEventObj cointerface = getHTMLWindow2().getEvent();
		return cointerface != null ? new HTMLEventObj(cointerface) : null;
	}

	/**
	 * Raises the user help system and displays the associated topic from
	 * command line data.
	 * 
	 */
	public void showHelp(String url, Variant varContext, String style) {
		Variant v_url = new Variant(url);
		try {
			Variant v_style = new Variant(style);
			try {
				// varContext is passed through as given and not disposed here. Only the two
				// Variants built in this method are disposed.
				getAutomation().invokeNoReply(1155,
						new Variant[] { v_url, varContext, v_style });
			} finally {
				v_style.dispose();
			}
		} finally {
			v_url.dispose();
		}
	}

	/**
	 * Gives focus to the window.
	 * 
	 */
	public int focus() throws ComException {
		return getHTMLWindow2().focus();
	}

	/**
	 * Retrieves a value that indicates whether the window represented by the
	 * window object is closed.
	 * 
	 */
	public boolean getClosed() throws ComException {
		return getHTMLWindow2().getClosed();
	}

	/**
	 * Sets focus away from the window
	 * 
	 */
	public int blur() throws ComException {
		return getHTMLWindow2().blur();
	}

	/**
	 * Scrolls to a particular set of coordinates in the document.
	 * 
	 */
	public int scroll(int x, int y) throws ComException {
		return getHTMLWindow2().scroll(x, y);
	}

	/**
	 * Cancels an interval started with <code>setInterval</code>.
	 * 
	 */
	public int clearInterval(int timerID) throws ComException {
		return getHTMLWindow2().clearInterval(timerID);
	}

	/**
	 * Sets or retrieves the control that uses offscreen buffering.
	 * 
	 */
	public void setOffscreenBuffering(Variant v) {
		getAutomation().setProperty(1164, v);
	}

	/**
	 * Sets or retrieves the control that uses offscreen buffering.
	 * 
	 */
	public Variant getOffscreenBuffering() {
		return getAutomation().getProperty(1164);
	}

	/**
	 * Executes the code contained in a specified string.
	 * 
	 */
	public Variant execScript(String code, String language) {
		// Same nesting as prompt: both argument Variants are disposed on every path, while the
		// result is returned undisposed to the caller.
		Variant v_code = new Variant(code);
		try {
			Variant v_language = new Variant(language);
			try {
				Variant result = getAutomation().invoke(1165,
						new Variant[] { v_code, v_language });

				return result;
			} finally {
				v_language.dispose();
			}
		} finally {
			v_code.dispose();
		}
	}

	/**
	 * Returns the string representation of the window.
	 * 
	 */
	public String TOSTRING() throws ComException {
		// This is a plain method and does not override Object.toString.
		return getHTMLWindow2().TOSTRING();
	}

	/**
	 * Scrolls the object by an offset to a specified coordinate.
	 * 
	 */
	public int scrollBy(int x, int y) throws ComException {
		return getHTMLWindow2().scrollBy(x, y);
	}

	/**
	 * Scrolls to a particular set of coordinates in the Document.
	 * 
	 */
	public int scrollTo(int x, int y) throws ComException {
		return getHTMLWindow2().scrollTo(x, y);
	}

	/**
	 * Moves the current window to the specified x-coordinate and y-coordinate.
	 * 
	 */
	public int moveTo(int x, int y) throws ComException {
		return getHTMLWindow2().moveTo(x, y);
	}

	/**
	 * Moves the current window by a specified amount. The new top-left corner
	 * of the window moves left/right/up/down by the specified number of pixels.
	 * For example, using x = 40 and y = 60 would move the top-left corner of
	 * the window by 40 to the right and 60 down.
	 * 
	 */
	public int moveBy(int x, int y) throws ComException {
		return getHTMLWindow2().moveBy(x, y);
	}

	/**
	 * Resizes the window to a width and height that you specify.
	 * 
	 */
	public int resizeTo(int x, int y) throws ComException {
		return getHTMLWindow2().resizeTo(x, y);
	}

	/**
	 * Resizes the window by the specified amount. The width of the window is
	 * magnified horizontally to the right for positive values, or minimized
	 * horizontally to the left for negative values. The height of the window is
	 * magnified vertically downward for positive values, or minimized
	 * vertically upward for negative values. The top-left corner of the window
	 * remains anchored to the screen in a fixed position.
	 * 
	 */
	public int resizeBy(int x, int y) throws ComException {
		return getHTMLWindow2().resizeBy(x, y);
	}

	/**
	 * Retrieves the distance between the left edge of the display area and the
	 * left edge of the work area. If multiple display monitors are present,
	 * this property returns the distance between the left work area edge and
	 * the left edge of the current monitor.
	 * 
	 */
	public int getScreenLeft() throws ComException {
		// Uses IHTMLWindow3. For a window built from IHTMLWindow2, as attemptCastAndRelease and
		// the navigation getters produce, the cast from _dispatch happens on the first such call.
		return getHTMLWindow3().getScreenLeft();
	}

	/**
	 * Retrieves the distance between the top edge of the display area and the
	 * top edge of the work area. If multiple display monitors are present, this
	 * property returns the distance between the top work area edge and the top
	 * edge of the current monitor.
	 * 
	 */
	public int getScreenTop() throws ComException {
		return getHTMLWindow3().getScreenTop();
	}

	public int print() throws ComException {
		return getHTMLWindow3().print();
	}

	/**
	 * Built from IHTMLWindow4. IHTMLWindow2 and IHTMLWindow3 are cast lazily when first needed.
	 */
	protected HTMLWindow(IHTMLWindow4 cointerface) {
		super(cointerface);
		this._htmlwindow4 = cointerface;
		this._htmlwindow4.AddRef();
	}

	IHTMLWindow4 getHTMLWindow4() throws ComException {
		if (_htmlwindow4 == null) {
			_htmlwindow4 = IHTMLWindow4.cast(_dispatch);
		}
		return _htmlwindow4;
	}

	@Override
	public void dispose() {
		// The base object is disposed first, then each cached interface is released once. The
		// fields are set to null so a repeated dispose does not release them twice.
		super.dispose();
		if (_htmlwindow2 != null) {
			_htmlwindow2.Release();
			_htmlwindow2 = null;
		}
		if (_htmlwindow3 != null) {
			_htmlwindow3.Release();
			_htmlwindow3 = null;
		}
		if (_htmlwindow4 != null) {
			_htmlwindow4.Release();
			_htmlwindow4 = null;
		}
	}

	@Override
	public HTMLWindow clone() {
		// Each non-null cached pointer gets one extra reference. That way the dispose of this
		// window and the dispose of the clone each have a reference to release.
		HTMLWindow clone = (HTMLWindow) super.clone();
		if (this._htmlwindow2 != null)
			this._htmlwindow2.AddRef();
		if (this._htmlwindow3 != null)
			this._htmlwindow3.AddRef();
		if (this._htmlwindow4 != null)
			this._htmlwindow4.AddRef();
		return clone;
	}
}
