package com.dalvinia.coreole.automation.mshtml;

import com.dalvinia.com.ComException;
import com.dalvinia.com.client.mshtml.IHTMLElementCollection;
import com.dalvinia.com.client.mshtml.IHTMLTable;
import com.dalvinia.com.client.mshtml.IHTMLTable2;
import com.dalvinia.com.client.mshtml.IHTMLTable3;
import com.dalvinia.coreole.automation.AutomationObject;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.ole.win32.Variant;

/**
 * Wraps an HTML table element, exposing the IHTMLTable, IHTMLTable2 and
 * IHTMLTable3 interfaces.
 */
public class HTMLTable extends AutomationObject {
	/**
	 * Each field caches one interface of the same table and stays null until it is used. dispose
	 * calls Release on every non-null field and clone adds one reference to each, so any code that
	 * fills a field must keep those two in step.
	 */
	private IHTMLTable _htmltable;
	private IHTMLTable2 _htmltable2;
	private IHTMLTable3 _htmltable3;

	/**
	 * Creates a new wrapper for an automation object IDispatch, and releases
	 * the given IDispatch as soon as we are done.
	 * 
	 * @param dispatch
	 *            The {@link IDispatch} to use as the backing
	 *            for this wrapper
	 * @return The wrapper that was created, or <code>null</code> if
	 *         <code>IHTMLTable</code> isn't supported by the
	 *         {@link IDispatch}
	 */
	public static HTMLTable attemptCastAndRelease(IDispatch dispatch)
			throws ComException {
		// A null dispatch returns null before the try, so nothing is released in that case.
		if (dispatch == null)
			return null;

		// The finally releases the caller's dispatch on every path: a supported cast, an
		// unsupported one that returns null, or a ComException. The caller must not release it
		// again.
		try {
			IHTMLTable cointerface = IHTMLTable.attemptCast(dispatch);
			// The wrapper takes its own reference in the constructor, so it stays valid after the
			// dispatch is released below.
			return cointerface != null ? new HTMLTable(cointerface) : null;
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
	 *         <code>IHTMLTable</code> isn't supported by the
	 *         {@link IDispatch}
	 */
	public static HTMLTable attemptCast(AutomationObject automation)
			throws ComException {
		if (automation == null)
			return null;

		// The dispatch from getDispatch is released inside attemptCastAndRelease. The automation
		// object passed in is not disposed and stays usable by the caller.
		return HTMLTable.attemptCastAndRelease(automation.getDispatch());
	}

	/**
	 * Built from IHTMLTable only. _htmltable2 and _htmltable3 stay null until their getters cast
	 * them lazily.
	 */
	protected HTMLTable(IHTMLTable cointerface) {
		super(cointerface);
		this._htmltable = cointerface;
		// Balances the Release in dispose. The caller still owns the reference it passed in.
		this._htmltable.AddRef();
	}

	/**
	 * Null only for wrappers built from IHTMLTable2 or IHTMLTable3. The interface is then cast
	 * from _dispatch on first use and cached, and dispose releases it like one passed to the
	 * constructor.
	 */
	IHTMLTable getHTMLTable() throws ComException {
		if (_htmltable == null) {
			_htmltable = IHTMLTable.cast(_dispatch);
		}
		return _htmltable;
	}

	/**
	 * Sets, retrieves, or creates the number of columns in the table.
	 * 
	 */
	public int setCols(int i) throws ComException {
		return getHTMLTable().setCols(i);
	}

	/**
	 * Sets, retrieves, or creates the number of columns in the table.
	 * 
	 */
	public int getCols() throws ComException {
		return getHTMLTable().getCols();
	}

	/**
	 * Sets, retrieves, or creates the width of table borders. This size is
	 * specified in pixels.
	 * 
	 */
	public void setBorder(Variant v) {
		// Variant-valued properties go through the late-bound automation object by dispatch id
		// instead of the typed interface. Each getter and setter pair must use the same id, here
		// 1002.
		getAutomation().setProperty(1002, v);
	}

	/**
	 * Sets, retrieves, or creates the width of table borders. This size is
	 * specified in pixels.
	 * 
	 */
	public Variant getBorder() {
		return getAutomation().getProperty(1002);
	}

	/**
	 * Sets or retrieves which sides of the frame surrounding the table are
	 * displayed.
	 * 
	 */
	public int setFrame(String v) throws ComException {
		return getHTMLTable().setFrame(v);
	}

	/**
	 * Sets or retrieves which sides of the frame surrounding the table are
	 * displayed.
	 * 
	 */
	public String getFrame() throws ComException {
		return getHTMLTable().getFrame();
	}

	/**
	 * Sets or retrieves which dividing lines (inner borders) of the table are
	 * displayed.
	 * 
	 */
	public int setRules(String v) throws ComException {
		return getHTMLTable().setRules(v);
	}

	/**
	 * Sets or retrieves which dividing lines (inner borders) of the table are
	 * displayed.
	 * 
	 */
	public String getRules() throws ComException {
		return getHTMLTable().getRules();
	}

	/**
	 * Sets, retrieves, or creates the amount of space the user agent should
	 * allow between cells in a table. This size is specified in pixels or as a
	 * percentage of the table width.
	 * 
	 */
	public void setCellSpacing(Variant p) {
		getAutomation().setProperty(1005, p);
	}

	/**
	 * Sets, retrieves, or creates the amount of space the user agent should
	 * allow between cells in a table. This size is specified in pixels or as a
	 * percentage of the table width.
	 * 
	 */
	public Variant getCellSpacing() {
		return getAutomation().getProperty(1005);
	}

	/**
	 * Sets, retrieves, or creates the spacing between the cell walls and the
	 * contents of a table cell. This specifies in pixels the space between the
	 * left side of a cell and the left side of the cell contents, and between
	 * the right side of a cell and the right side of the cell contents.
	 * 
	 */
	public void setCellPadding(Variant p) {
		getAutomation().setProperty(1006, p);
	}

	/**
	 * Sets, retrieves, or creates the spacing between the cell walls and the
	 * contents of a table cell. This specifies in pixels the space between the
	 * left side of a cell and the left side of the cell contents, and between
	 * the right side of a cell and the right side of the cell contents.
	 * 
	 */
	public Variant getCellPadding() {
		return getAutomation().getProperty(1006);
	}

	/**
	 * Sets, retrieves, or creates the URL of the background picture tiled
	 * behind the text and graphics in the object.
	 * 
	 */
	public int setBackground(String v) throws ComException {
		return getHTMLTable().setBackground(v);
	}

	/**
	 * Sets, retrieves, or creates the URL of the background picture tiled
	 * behind the text and graphics in the object.
	 * 
	 */
	public String getBackground() throws ComException {
		return getHTMLTable().getBackground();
	}

	/**
	 * Sets, retrieves, or creates the HTML color value behind text and graphics
	 * in the object.
	 * 
	 */
	public void setBgColor(Variant _color) {
		getAutomation().setProperty(-501, _color);
	}

	/**
	 * Sets, retrieves, or creates the HTML color value behind text and graphics
	 * in the object.
	 * 
	 */
	public Variant getBgColor() {
		return getAutomation().getProperty(-501);
	}

	/**
	 * Sets, retrieves, or creates the foreground color used to draw a border. A
	 * value of null indicates that the color has not been assigned. The color
	 * of the control will be dependent on the user agent used to render the
	 * document.
	 */
	public void setBorderColor(Variant _color) {
		// The three border color pairs use three adjacent ids, one per property. Swapping two of
		// them would read or write the wrong color without any error.
		getAutomation().setProperty(-2147413084, _color);
	}

	/**
	 * Sets, retrieves, or creates the foreground color used to draw a border. A
	 * value of null indicates that the color has not been assigned. The color
	 * of the control will be dependent on the user agent used to render the
	 * document.
	 */
	public Variant getBorderColor() {
		return getAutomation().getProperty(-2147413084);
	}

	/**
	 * Sets, retrieves, or creates the foreground color used to draw light
	 * portions of a border in a table. A light border is defined as the top and
	 * left edges of the border in a table. A value of null indicates that the
	 * color has not been assigned. The color of the control will be dependent
	 * on the user agent used to render the document.
	 */
	public void setBorderColorLight(Variant _color) {
		getAutomation().setProperty(-2147413083, _color);
	}

	/**
	 * Sets, retrieves, or creates the foreground color used to draw light
	 * portions of a border in a table. A light border is defined as the top and
	 * left edges of the border in a table. A value of null indicates that the
	 * color has not been assigned. The color of the control will be dependent
	 * on the user agent used to render the document.
	 */
	public Variant getBorderColorLight() {
		return getAutomation().getProperty(-2147413083);
	}

	/**
	 * Sets, retrieves, or creates the foreground color used to draw dark
	 * portions of a border in a table. A dark border is defined as the bottom
	 * and right edges of the border in a table. A value of null indicates that
	 * the color has not been assigned. The color of the control will be
	 * dependent on the user agent used to render the document.
	 */
	public void setBorderColorDark(Variant _color) {
		getAutomation().setProperty(-2147413082, _color);
	}

	/**
	 * Sets, retrieves, or creates the foreground color used to draw dark
	 * portions of a border in a table. A dark border is defined as the bottom
	 * and right edges of the border in a table. A value of null indicates that
	 * the color has not been assigned. The color of the control will be
	 * dependent on the user agent used to render the document.
	 */
	public Variant getBorderColorDark() {
		return getAutomation().getProperty(-2147413082);
	}

	/**
	 * Sets, retrieves, or creates the alignment of the object with respect to
	 * the document.
	 * 
	 */
	public int setAlign(String v) throws ComException {
		return getHTMLTable().setAlign(v);
	}

	/**
	 * Sets, retrieves, or creates the alignment of the object with respect to
	 * the document.
	 * 
	 */
	public String getAlign() throws ComException {
		return getHTMLTable().getAlign();
	}

	/**
	 * Causes an immediate refresh of the table if a refresh method or rate is
	 * defined.
	 * 
	 */
	public int refresh() throws ComException {
		return getHTMLTable().refresh();
	}

	/**
	 * Retrieves a collection of all rows in the table.
	 * 
	 */
	public HTMLElementCollection getRows() throws ComException {
		// A null collection maps to null rather than to an empty wrapper, so callers must check
		// the result. getTBodies and getCells do the same.
		IHTMLElementCollection cointerface = getHTMLTable().getRows();
		return cointerface != null ? new HTMLElementCollection(cointerface)
				: null;
	}

	/**
	 * Sets, retrieves, or creates the requested width of the object.
	 * 
	 */
	public void setWidth(Variant v) {
		getAutomation().setProperty(-2147418107, v);
	}

	/**
	 * Sets, retrieves, or creates the requested width of the object.
	 * 
	 */
	public Variant getWidth() {
		return getAutomation().getProperty(-2147418107);
	}

	/**
	 * Sets, retrieves, or creates the requested height of the object.
	 * 
	 */
	public void setHeight(Variant v) {
		getAutomation().setProperty(-2147418106, v);
	}

	/**
	 * Sets, retrieves, or creates the requested height of the object.
	 * 
	 */
	public Variant getHeight() {
		return getAutomation().getProperty(-2147418106);
	}

	/**
	 * Sets, retrieves, or creates the number of records that are to be
	 * displayed inside of a data-bound TABLE element at any one time.
	 * 
	 */
	public int setDataPageSize(int i) throws ComException {
		return getHTMLTable().setDataPageSize(i);
	}

	/**
	 * Sets, retrieves, or creates the number of records that are to be
	 * displayed inside of a data-bound TABLE element at any one time.
	 * 
	 */
	public int getDataPageSize() throws ComException {
		return getHTMLTable().getDataPageSize();
	}

	/**
	 * Retrieves the next set of records to be displayed when the table is data
	 * bound.
	 * 
	 */
	public int nextPage() throws ComException {
		return getHTMLTable().nextPage();
	}

	/**
	 * Retrieves the previous set of records to be displayed when the table is
	 * data bound.
	 * 
	 */
	public int previousPage() throws ComException {
		return getHTMLTable().previousPage();
	}

	/**
	 * Retrieves a collection of all TBody elements in the object.
	 * 
	 */
	public HTMLElementCollection getTBodies() throws ComException {
		IHTMLElementCollection cointerface = getHTMLTable().getTBodies();
		return cointerface != null ? new HTMLElementCollection(cointerface)
				: null;
	}

	/**
	 * Deletes the THead element, if it exists.
	 * 
	 */
	public int deleteTHead() throws ComException {
		return getHTMLTable().deleteTHead();
	}

	/**
	 * Deletes the TFoot element, if it exists.
	 * 
	 */
	public int deleteTFoot() throws ComException {
		return getHTMLTable().deleteTFoot();
	}

	/**
	 * Deletes the Caption element for the table, if it exists.
	 * 
	 */
	public int deleteCaption() throws ComException {
		return getHTMLTable().deleteCaption();
	}

	/**
	 * Deletes a row from the table.
	 * 
	 */
	public int deleteRow(int index) throws ComException {
		return getHTMLTable().deleteRow(index);
	}

	/**
	 * Retrieves the current state of the object.
	 * 
	 */
	public String getReadyState() throws ComException {
		return getHTMLTable().getReadyState();
	}

	/**
	 * Built from IHTMLTable2. Calls that need IHTMLTable or IHTMLTable3 cast from _dispatch on
	 * first use.
	 */
	protected HTMLTable(IHTMLTable2 cointerface) {
		super(cointerface);
		this._htmltable2 = cointerface;
		this._htmltable2.AddRef();
	}

	IHTMLTable2 getHTMLTable2() throws ComException {
		if (_htmltable2 == null) {
			_htmltable2 = IHTMLTable2.cast(_dispatch);
		}
		return _htmltable2;
	}

	/**
	 * Uses IHTMLTable2, so on a table built from IHTMLTable this triggers the lazy cast in
	 * getHTMLTable2.
	 */
	public int firstPage() throws ComException {
		return getHTMLTable2().firstPage();
	}

	public int lastPage() throws ComException {
		return getHTMLTable2().lastPage();
	}

	/**
	 * Retrieves a collection of all the cells in the table.
	 * 
	 */
	public HTMLElementCollection getCells() throws ComException {
		IHTMLElementCollection cointerface = getHTMLTable2().getCells();
		return cointerface != null ? new HTMLElementCollection(cointerface)
				: null;
	}

	/**
	 * Built from IHTMLTable3. The other two interfaces are cast lazily by their getters.
	 */
	protected HTMLTable(IHTMLTable3 cointerface) {
		super(cointerface);
		this._htmltable3 = cointerface;
		this._htmltable3.AddRef();
	}

	IHTMLTable3 getHTMLTable3() throws ComException {
		if (_htmltable3 == null) {
			_htmltable3 = IHTMLTable3.cast(_dispatch);
		}
		return _htmltable3;
	}

	/**
	 * Only IHTMLTable3 carries the summary, so this is the one place that interface is needed.
	 */
	public int setSummary(String v) throws ComException {
		return getHTMLTable3().setSummary(v);
	}

	public String getSummary() throws ComException {
		return getHTMLTable3().getSummary();
	}

	/**
	 * The base object is disposed first, then each cached interface is released once. The fields
	 * are set to null so a second dispose does not release them again.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (_htmltable != null) {
			_htmltable.Release();
			_htmltable = null;
		}
		if (_htmltable2 != null) {
			_htmltable2.Release();
			_htmltable2 = null;
		}
		if (_htmltable3 != null) {
			_htmltable3.Release();
			_htmltable3 = null;
		}
	}

	/**
	 * Each non-null cached pointer gets one extra reference here. That keeps the Release made by
	 * this object's dispose and the one made by the clone's dispose balanced.
	 */
	@Override
	public HTMLTable clone() {
		HTMLTable clone = (HTMLTable) super.clone();
		if (this._htmltable != null)
			this._htmltable.AddRef();
		if (this._htmltable2 != null)
			this._htmltable2.AddRef();
		if (this._htmltable3 != null)
			this._htmltable3.AddRef();
		return clone;
	}
}
