/*
 * Shows the error transactions of a recorded test case in a three-column table (type, description,
 * URL or title) and reacts to test case, page or transaction selections from the parent error
 * view. showSelection records the selected objects, fills _input with error transactions, sets the
 * title label and hands _input to the TableManager. The TableManager then calls back through the
 * TableManagerListener methods, mainly getText and getElements, to fill each row. Clicking a row
 * sends a TransactionSelection back to the parent view. _input is rebuilt by resetItems before
 * each fill, so rows from an earlier selection never carry over.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.novocode.naf.swt.custom.FramedComposite;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.ColumnData;
import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.EdgeSpaceLayout;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.ArrayList;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableItem;

public class RecordingErrorsPanel extends Composite implements TableManagerListener {

	/**
	 * When true the third column shows the request URL and its tooltip shows the transaction
	 * title; when false the two are swapped.
	 */
	private boolean _viewingURL = true;
	private Label _title;
	private TableManager _tableManager;
	public static final int TYPE_COL = 0;
	public static final int DESC_COL = 1;
	public static final int URL_COL = 2;
	/**
	 * Column widths counted in characters; the constructor multiplies them by a scaled average
	 * character width to get pixels.
	 */
	private int TYPE_SIZE = 10;
	private int DESC_SIZE = 35;
	private int URL_SIZE = 35;
	public static boolean _debug_progress = DebugProperties.getDebugState("RecordingErrorsPanel.progress");
	public static boolean _debug_table = DebugProperties.getDebugState("RecordingErrorsPanel.table");

	private ErrorView _parent_view;
	private HTTPTestCase _selected_testcase;
	private WebPage _selected_page;
	private HttpTransaction _selected_txn;
	/**
	 * Rows of the table, each an HttpTransaction that has an error; the title count and
	 * getElements both read it.
	 */
	private ArrayList _input;
	private String _testcase_title;
	private String _webpage_title;
	private String _transaction_title;

	public RecordingErrorsPanel(Composite parent, ErrorView parent_view){
		super(parent,SWT.NONE);
		_parent_view = parent_view;
		_input = new ArrayList();

		_testcase_title = TextFactory.getText("RecordingErrorsPanel.testcase");
		_webpage_title = TextFactory.getText("RecordingErrorsPanel.webpage");
		_transaction_title = TextFactory.getText("RecordingErrorsPanel.transaction");

		//layout
		BorderLayout layout = new BorderLayout();
		setLayout(layout);

		//Title container
		Composite title_wrapper = new Composite(this,SWT.NONE);
		EdgeSpaceLayout title_layout = new EdgeSpaceLayout(3,3,3,3);
		title_wrapper.setLayout(title_layout);
		title_wrapper.setLayoutData(BorderLayout.NORTH);

		_title = new Label(title_wrapper,SWT.NONE);
		//column widths are based on the average character width of the current font
		GC gc = new GC(this);
		gc.setFont(getFont());
		FontMetrics fm = gc.getFontMetrics();
		// Pads the average width by 20 percent, so an average of 7 pixels gives (int)8.4 = 8,
		// making the type column 80 and the other two 280 pixels wide.
		int width = (int)(fm.getAverageCharWidth()*1.2);
		gc.dispose();

		ColumnData[] columns = new ColumnData[3];
		columns[0] = new ColumnData(TextFactory.getText("Type"),false,width*TYPE_SIZE,true,false,false,SWT.LEFT,false,width*TYPE_SIZE);
		columns[1] = new ColumnData(TextFactory.getText("Description"),false,width*DESC_SIZE,false,false,false,SWT.LEFT,false,width*DESC_SIZE);
		String url_string = TextFactory.getText("URL");
		columns[2] = new ColumnData(url_string,false,width*URL_SIZE,false,false,true,SWT.LEFT,false,width*URL_SIZE);

		Composite cell_container = new FramedComposite(this,SWT.SHADOW_ETCHED_IN);
		cell_container.setLayoutData(BorderLayout.CENTER);
		FillLayout fill_layout = new FillLayout();
		cell_container.setLayout(fill_layout);

		// The panel passes itself as listener, so the table asks this class for row text, tooltips
		// and elements.
		_tableManager = new TableManager(this);
		_tableManager.createTable(cell_container,columns,SWT.FULL_SELECTION,false);

       _title.forceFocus();
       _tableManager.redrawSizedComponent();

       //setup context menu
       createContextMenu();
	}

	public void createContextMenu(){
		// Reuses the parent view's menu widget, so this table shares the view's context menu.
		Menu temp_menu = _parent_view.getContextMenuWidget();
		_tableManager.getViewer().getControl().setMenu(temp_menu);

	}

	/**
	 * Returns false when the object is not one of the three selection types, or when a whole test
	 * case is to be shown but none is selected. The refresh flag forces a rebuild from the whole
	 * test case even for a page or transaction selection.
	 */
	public boolean showSelection(Object o, boolean refresh_necessary){
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.showSelection() -");

		int show_type = -1;

		// Each branch clears the deeper levels so that stale page or transaction references do not
		// survive a shallower selection.
		if(o instanceof WebPageSelection || o instanceof TransactionSelection || o instanceof TestcaseSelection){
			if(o instanceof TransactionSelection){
				show_type = 2;
				TransactionSelection sel = (TransactionSelection)o;
				_selected_testcase = sel._testcase;
				_selected_page = sel._webpage;
				_selected_txn = sel._transaction;
			}
			else if(o instanceof WebPageSelection){
				show_type = 1;
				WebPageSelection sel = (WebPageSelection)o;
				_selected_testcase = sel._testcase;
				_selected_page = sel._webpage;
				_selected_txn = null;
			}
			else if(o instanceof TestcaseSelection){
				show_type = 0;
				TestcaseSelection sel = (TestcaseSelection)o;
				_selected_testcase = sel._testcase;
				_selected_page = null;
				_selected_txn = null;
			}
			else{
				return false;
			}
		}
		else return false;

		//Iterate through whole run!
		if(show_type == 0 || refresh_necessary){
			resetItems();
			ArrayList pages = new ArrayList();

			if(_selected_testcase == null){
				return false;
			}

			for(int i = 0;i<_selected_testcase.getCompositeSize();i++){
				WebPage web_page = (WebPage)_selected_testcase.childAt(i);
				int error_count = web_page.getErrorCount();
				if(error_count>0) pages.add(web_page);
			}

			if(pages.size()>0){
				// The count written here is taken before any rows are added; setData writes the
				// title again once _input is full, so the final count is correct.
				setTextField(_selected_testcase);
				for(int i = 0;i<pages.size();i++){
					WebPage web_page = (WebPage)pages.get(i);
					// False keeps the rows already added from earlier pages instead of clearing
					// them.
					setWebPageData(web_page,false);
				}
			}
			setData();
			
			return true;
		}
		//Iterate through just the selected page (also for a selected transaction)
		else{
			if(_selected_page == null){
				//clear data
				resetItems();
				setTextField(_selected_testcase);
				Object[] items = new Object[0];
				_tableManager.setInput(items);
				_tableManager.redrawSizedComponent();
				return true;
			}
			else{
				resetItems();
				// Rows are added before the title is set, so the count in the title matches the
				// table.
				setWebPageData(_selected_page,true);
				setTextField(_selected_page);
				Object[] items = _input.toArray();
				_tableManager.setInput(items);
				_tableManager.redrawSizedComponent();
				return true;
			}
		}
	}

	/**
	 * Returns the data object of the first selected row, or null when nothing is selected.
	 */
	public Object getSelectedItem() {
		TableViewer temp_viewer = (TableViewer)_tableManager.getViewer();
		if(temp_viewer.getTable() == null ){
			return null;
		}
		//checks selections of table
		TableItem[] items = temp_viewer.getTable().getSelection();
		if(items.length<=0) return null;
		return items[0].getData();
	}

	/**
	 * showSelection calls this only after checking that a test case is selected, so from there the
	 * first branch runs and shows the rows already collected in _input.
	 */
	private void setData(){    
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.setData() - tc, page, txn: " + _selected_testcase + " : " + _selected_page + " : " + _selected_txn);

		//first we add the whole testcase
		if(_selected_testcase != null){
			setTextField(_selected_testcase);
			_tableManager.setInput(_input.toArray());
			_tableManager.redrawSizedComponent();
		}
		//else we add just a page
		else if(_selected_page != null){
			if(_selected_page.getErrorCount()>0){
				resetItems();
				setTextField(_selected_page);
				setWebPageData(_selected_page,false);
				_tableManager.setInput(_input.toArray());
				_tableManager.redrawSizedComponent();
			}
			else {
				//empty out much
				resetItems();
				Object[] temp = new Object[0];
				_tableManager.setInput(temp);
			}
		}
		//else we add just a transaction
		else if(_selected_txn != null){
			if(_selected_txn.getError() == null){
				resetItems();
				Object[] temp = new Object[0];
				_tableManager.setInput(temp);
				return;
			}
			resetItems();
			if(_selected_txn != null){
				setTextField(_selected_txn);
				_input.add(_selected_txn);
				_tableManager.setInput(_input.toArray());
			} else {
				Object[] temp = new Object[0];
				_tableManager.setInput(temp);
			}
			_tableManager.redrawSizedComponent();
		}
	}

	/**
	 * Starts a new row list rather than clearing the old one, clears the viewer selection without
	 * scrolling to it and blanks the title.
	 */
	private void resetItems(){
		if(_debug_table) Debug.log.out("RecordingErrorsPanel.resetItems() - ");
		_input = new ArrayList();
		_tableManager.getViewer().setSelection(new StructuredSelection(new Object[0]),false);
		_title.setText("");
	}

	/**
	 * Adds only transactions whose getError is non-null; a page whose error count is zero or less
	 * adds nothing, even when a reset was asked for.
	 */
	private void setWebPageData(WebPage web_page, boolean reset_clear_previous){
		if(_debug_table) Debug.log.out("RecordingErrorsPanel.setWebPageData() - ");

		if(reset_clear_previous) resetItems();
		int error_count = web_page.getErrorCount();
		if(error_count<=0) return;
		else {
			int txn_count = web_page.getCompositeSize();

			//iterate through the transactions
			for(int i = 0;i<txn_count;i++){
				HttpTransaction txn = web_page.getTransaction(i);
				if(txn.getError() == null) continue;
				else{
					_input.add(txn);
				}
			}
		}
	}

	/**
	 * Each setTextField overload writes the title as "row count, label, name"; because it reads
	 * _input.size(), it must run after the rows are added to show the right count.
	 */
	private void setTextField(HTTPTestCase test_case){
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.setTextField(HTTPTestCase) - " + (test_case == null ? null : test_case.getName()));

		if(test_case == null) {
			_title.setText("");
			Debug.log.out("RecordingErrorsPanel.setTextField(HttpTestCase): null testcase");
		}
		else{
			_title.setText(_input.size() + " " + _testcase_title + " " + test_case.getName());
		}
	}

	private void setTextField(WebPage page){
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.setTextField(WebPage) - ");

		if(page == null) {
			_title.setText("");
			Debug.log.out("RecordingErrorsPanel.setTextField(WebPage): null web page");
		}
		else if(_selected_testcase == null){
			_title.setText("");
			Debug.log.out("RecordingErrorsPanel.setTextField(WebPage): null selected testcase");
		}
		else{
			// The page title comes from the selected test case, so a page shows no title while no
			// test case is selected.
			_title.setText(_input.size() + " " + _webpage_title + " " + _selected_testcase.getTitle(page));
		}
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.setTextField(WebPage) - " + _title.getText());
	}

	private void setTextField(HttpTransaction transaction){
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.setTextField(HttpTransaction) - ");

		if(transaction == null) {
			_title.setText("");
			Debug.log.out("RecordingErrorsPanel.setTextField(HttpTransaction): null transaction");
		}
		else if(_selected_testcase == null){
			_title.setText("");
			Debug.log.out("RecordingErrorsPanel.setTextField(HttpTransaction): null selected testcase");
		}
		else{
			_title.setText(_input.size() + " " + _transaction_title + " " + _selected_testcase.getTitle(transaction));
		}
		if(_debug_progress) Debug.log.out("RecordingErrorsPanel.setTextField(HttpTransaction) - " + _title.getText());

	}

	/**
	 * @param viewingUrl The _viewingURL to set.
	 */
	public void setURLColumn(boolean viewingUrl) {
		this._viewingURL = viewingUrl;
		if(_viewingURL){
			_tableManager.changeColumnTitle(2,TextFactory.getText("URL"));
		}
		else{
			_tableManager.changeColumnTitle(2,TextFactory.getText("Transaction_Title"));
		}
		StructuredViewer viewer = _tableManager.getViewer();
		for(int i = 0;i<_input.size();i++){
			viewer.update(_input.get(i), null);
		}
	}

	public void textModified(Object item, int prev_location_state,
			int new_location_state, String new_string) {
	}

	public Object getEmptyRowItem() {
		return null;
	}

	public void columnSelected(int column) {
	}

	public void keyPressed(KeyEvent e, int location_state, int row, String req_col) {
	}

	public void keyReleased(KeyEvent e, int location_state, int row, String req_col) {
	}

	public void columnModified(String new_string, Object item, int column) {
	}

	public void editStarted() {
	}

	public void editCompleted() {
	}

	public ComboData getComboItems(int req_col, int option_index) {
		return null;
	}

	public boolean isEditable(Object item, int column) {
		return false;
	}

	/**
	 * The tooltip asks for the other form of the third column, so hovering shows whichever of URL
	 * and title is hidden.
	 */
	public String getTooltip(Object item, int column) {
		return getText(item,column,true);
	}

	public Image getImage(Object item, int column) {
		return null;
	}

	public String getText(Object item, int column) {
		return getText(item,column,false);
	}

	/**
	 * Accepts either a TableItem, using its data, or a transaction directly; any other object
	 * gives null text.
	 */
	public String getText(Object jtable_item, int column, boolean tooltip) {
		HttpTransaction transaction = null;
		if(jtable_item instanceof TableItem){
			transaction = (HttpTransaction)((TableItem)jtable_item).getData();
		}
		else if(jtable_item instanceof HttpTransaction){
			transaction = (HttpTransaction)jtable_item;
		}
		else {
			return null;
		}

		if(column == URL_COL){
			if(tooltip) {
				if(_viewingURL) return _selected_testcase.getTitle(transaction);
				else return transaction.getRequest().getFullURL(transaction.isSecure());
			}
			else {
				if(_viewingURL) return transaction.getRequest().getFullURL(transaction.isSecure());
				else return _selected_testcase.getTitle(transaction);
			}
		}
		else if(column == TYPE_COL){
			if((Object)transaction.getError() instanceof ValidationError){
				return TextFactory.getText("Validation");
			}
			else if(hasResponse(transaction)){
				if(transaction.getResponse().getStatusLine().getStatusCode()>0){
					return TextFactory.getText("HTTP");
				}
				else{
					return TextFactory.getText("Network");
				}
			}
			else{
				return TextFactory.getText("Unknown");
			}
		}
		else if(column == DESC_COL){
			if((Object)transaction.getError() instanceof ValidationError){
				return transaction.getError().getLongDescription();
			}
			else if(hasResponse(transaction)){
				int status_code = transaction.getResponse().getStatusLine().getStatusCode();
				// A positive status adds the code in front of the reason phrase, for example 404
				// and "Not Found" give "404 Not Found".
				if(status_code > 0){
					return Integer.toString(status_code) + " " + transaction.getResponse().getStatusLine().getReasonPhrase();
				}
				return transaction.getResponse().getStatusLine().getReasonPhrase();
			}
			else{
				return "";
			}
		}
		return null;
	}

	private boolean hasResponse(HttpTransaction transaction){
		if(transaction.getResponse() == null) return false;
		else return true;
	}

	public Listener getColumnListener(int req_col) {
		return null;
	}

	public void initializeItem(Object table_item) {
	}

	public RGB getBackground(Object item, int column) {
		return null;
	}

	public RGB getForeground(Object item, int column) {
		return null;
	}

	public boolean validToSave() {
		return false;
	}

	public Object[] getElements() {
		return _input.toArray();
	}

	/**
	 * Turns a table selection into a TransactionSelection for the parent view, using the parent's
	 * selected test case to find the page that holds the transaction.
	 */
	public void handleEvent(Event e) {
		if(_debug_table) Debug.log.out("RecordingErrorsPanel.handleEvent() - ");

		TableViewer temp_viewer = (TableViewer)_tableManager.getViewer();

		//checks selections of table
		TableItem[] items = temp_viewer.getTable().getSelection();
		if(items.length<=0) return;

		Object first_item = items[0].getData();
		HttpTransaction txn = (HttpTransaction)first_item;

		//find web page
		HTTPTestCase tc = _parent_view._selected_testcase;
		int index = tc.findContainingPageIndex(txn);

		// A transaction not found in any page of the test case gives a negative index, and then no
		// selection is sent.
		if(index < 0) return;

		WebPage page = (WebPage)tc.childAt(index);
		_parent_view.setSelectedError(new TransactionSelection(txn,page,tc,_parent_view._selected_repository,"com.dalvinia.plugin.wpicore.errors.ErrorView"));
	}
}
