package com.dalvinia.plugin.wpicore.view.statistics;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.util.MethodDispatcher;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
* Chooser to allow user to select an item from the current test: the test summary, a profile entry, a page, a URL, a server or an engine.
*
* Items in the chooser are the <code>MetricSetDefinition</code>s of the items in the test.
*
*/
public class TestItemChooser extends Composite implements SelectionListener {
	public TestItemChooser(Composite parent, int style) {
		super(parent, SWT.NONE);

		GridLayout layout;

		// The style only picks the layout; the composite itself is always created with SWT.NONE.
		// HORIZONTAL puts five cells in one row: main combo, page label and combo, URL label and
		// combo. Any other style uses label/combo pairs in two columns, and only VERTICAL adds the
		// Category label that pairs with the main combo.
		if (style == SWT.HORIZONTAL) {
			// Five columns
			layout = new GridLayout(5, false);
		}
		else {
			// Two columns (label and choose)
			layout = new GridLayout(2,false);
		}
		layout.marginBottom = 0;
		layout.marginTop = 0;
		layout.marginLeft = 0;
		layout.marginRight = 0;
		this.setLayout(layout);

		if (style == SWT.VERTICAL) {
			// Category label only if selection chooser section is vertical
			Label categoryLabel = new Label(this, SWT.RIGHT);
			categoryLabel.setText(TextFactory.getText("Category:"));	       
		}

		_main_chooser = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		_main_chooser.addSelectionListener(this);
		_main_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Label pageLabel = new Label(this, SWT.RIGHT);
		pageLabel.setText(TextFactory.getText("Page:"));	       

		_page_chooser = new Combo(this,SWT.DROP_DOWN | SWT.READ_ONLY);
		_page_chooser.addSelectionListener(this);		
		_page_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));

		Label urlLabel = new Label(this, SWT.RIGHT);
		urlLabel.setText(TextFactory.getText("URL:"));	       

		_url_chooser = new Combo(this, SWT.DROP_DOWN | SWT.READ_ONLY);
		_url_chooser.addSelectionListener(this);		
		_url_chooser.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
	}

	public void clearSelection() {
		_results = null;
		_selected_entry = null;
		_selected_page = null;
	}

	/** Fills the main chooser with the profile entries, servers and engines of the given result. */
	public void setTestStats(LoadtestResult stats) {
		// Main combo layout: item 0 is the top-level item and item 1 a separator. Then comes one
		// item per profile entry, then optionally a separator and the servers, then optionally a
		// separator and the engines. With 3 entries, 2 servers and 1 engine: entries 2-4,
		// separator 5, servers 6-7, separator 8, engine 9. No listener is notified here.
		_results = stats;
		_main_chooser.removeAll();
		_main_chooser.add(TextFactory.getText("Top-level_Metrics"));
		_main_chooser.add(CHOICE_SEPARATOR);

		int test_num = 1;
		for (ProfileEntryMetricSetDefinition pstats : _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions()) {
			// Entry labels are numbered from 1, so the entry at combo index 2 shows "(1)".
			_main_chooser.add(pstats.getName() + " (" + test_num + ")" );
			++test_num;
		}

		_main_chooser.select(0);
		List<ServerMetricDefinition> server_definitions = _results.getDefinition().getServerDefinition().getServerMetricDefinitions(); 

		if (server_definitions.size() > 0) {
			// Add separator and servers
			_main_chooser.add(CHOICE_SEPARATOR);

			// The first server sits just after the separator added above.
			_first_server_index = _main_chooser.getItemCount();
			for (ServerMetricDefinition server : server_definitions) {
				_main_chooser.add(TextFactory.getText("Server") + " - " + server.getName());
			}
			_last_server_index = _main_chooser.getItemCount() - 1;
		}
		else {
			// No servers
			_first_server_index = -1;
			// Both bounds at -1 mean no servers, so the range test in selectMain matches no
			// non-negative index; engines use the same rule.
			_last_server_index = -1;
		}

		List<EngineMetricSetDefinition> engine_definitions = _results.getDefinition().getEngineDefinition().getEngineList();

		if (engine_definitions.size() > 0) {
			// Add separator and engines
			_main_chooser.add(CHOICE_SEPARATOR);

			_first_engine_index = _main_chooser.getItemCount();
			for (EngineMetricSetDefinition engine : engine_definitions) {
				_main_chooser.add(TextFactory.getText("Engine") + " - " + engine.getName());
			}
			_last_engine_index = _main_chooser.getItemCount() - 1;
		}
		else {
			// No engines
			_first_engine_index = -1;
			_last_engine_index = -1;
		}

		// Shows every item, so the list needs no scrolling.
		_main_chooser.setVisibleItemCount(_main_chooser.getItemCount());

		// Both sub-choosers stay disabled until a profile entry is selected.
		resetPages(false);
		resetURLs(false);
	}

	/** Returns the index of the selected profile entry. */
	public int getEntrySelectionIndex() {
		// The top-level item and the separator are the first two items
		return _main_chooser.getSelectionIndex() - 2;
	}

	/** Returns the index of the selected page, or -1 if no page is currently selected */
	public int getPageSelectionIndex() {
		// First item is "choose page"
		return _page_chooser.getSelectionIndex() - 1;
	}

	/** Returns the index of the selected URL, or -1 if no URL is currently selected */
	public int getURLSelectionIndex() {
		// First item is "choose url"
		return _url_chooser.getSelectionIndex() - 1;
	}

	/**
	 * Meaningful only while a server item is selected; with servers at 6-7, item 7 gives 1.
	 */
	public int getServerSelectionIndex() {
		// Server items start after separator
		return _main_chooser.getSelectionIndex() - _first_server_index;
	}

	/** Automatically selects the test summary entry in the chooser. This generates selection event.	 */
	public void selectTest() {
		// Combo.select sends no SelectionEvent, so selectMain is called directly to update the
		// state and notify listeners.
		_main_chooser.select(0);
		selectMain();
	}

	/**
	* Automatically selects an engine definition in the chooser. This generates selection event.
	*
	*/
	public void selectEngine(EngineMetricSetDefinition engine) {
		// Requires setTestStats to have run with a result that contains this engine.
		int index = _results.getDefinition().getEngineDefinition().getDefinitionIndex(engine);
		_main_chooser.select(_first_engine_index + index);

		_selected_set_id = engine.getSetId();
		selectMain();
	}

	/**
	* Automatically selects a server definition in the chooser. This generates selection event.
	*
	*/
	public void selectServer(ServerMetricDefinition server) {
			int index = _results.getDefinition().getServerDefinition().getDefinitionIndex(server);
			_main_chooser.select(_first_server_index + index);

			_selected_set_id = server.getSetId();
			selectMain();
	}

	/**
	* Automatically selects a profile entry in the chooser and fills the page chooser with its pages.
	*/
	public void selectEntry(ProfileEntryMetricSetDefinition test) {
		// Unlike selectTest, this notifies no listener. The offset of 2 skips the top-level item
		// and the first separator.
		int index = _results.getDefinition().getTestSummaryDefinition().getDefinitionIndex(test);

		_main_chooser.select(2 + index);

		_selected_entry = test;
		_selected_set_id = test.getSetId();

		// populatePages enables the page combo and disables the URL combo.
		populatePages();
		_selected_page = null;
	}

	/** Automatically selects a loadtest page and its profile entry in the chooser.	 */
	public void selectPage(PageMetricSetDefinition pstats) {
		// selectEntry must come first: it refills the page combo and clears _selected_page, which
		// would undo the page selection made below.
		ProfileEntryMetricSetDefinition test = (ProfileEntryMetricSetDefinition) _results.getDefinition().findDefinitionParent(pstats);
		selectEntry(test);

		int page_index = test.getDefinitionIndex(pstats);
		// The offset of 1 skips the choose-page line. No listener is notified.
		_page_chooser.select(1 + page_index);

		_selected_page = pstats;
		_selected_set_id = pstats.getSetId();

		populateURLs();
	}


	/** Automatically selects a transaction metric set and its page in the chooser.	 */
	public void selectURL(TransactionMetricSetDefinition tstats) {
		// selectPage must run first because it refills the URL combo that the index below selects
		// into.
		PageMetricSetDefinition page = (PageMetricSetDefinition) _results.getDefinition().findDefinitionParent(tstats);
		selectPage(page);

		int url_index = page.getDefinitionIndex(tstats);
		_url_chooser.select(1 + url_index);

		_selected_set_id = tstats.getSetId();
	}

	/**
	 * Branch order matters. Separator tests come before range tests, and any index left unmatched
	 * is taken as a profile entry at index minus 2, so item 4 is entry 2. _selected_entry is
	 * cleared first so that a summary selection reports the summary.
	 */
	private void selectMain() {
		_selected_entry = null;

		int index = _main_chooser.getSelectionIndex();
		if (index == 0 || index == 1) {
			// Top-level Test item selected
			selectSummary();
		}
		else if (_first_engine_index >= 0 && index == _first_engine_index - 1) {
			// Engine separator selected (separator selects summary).
			selectSummary();
		}
		else if (index >= _first_engine_index && index <= _last_engine_index){
			// Engine selected
			resetPages(false);
			resetURLs(false);

			int engine_index = index - _first_engine_index;

			EngineMetricSetDefinition engine_definition = _results.getDefinition().getEngineDefinition().getEngineMetricDefinition(engine_index);
			_selected_set_id = engine_definition.getSetId();

			_listener.engineSelected(engine_definition);
		}
		else if (_first_server_index >= 0 && index == _first_server_index - 1) {
			// Server separator selected (server separator selects summary).
			selectSummary();
		}
		else if (index >= _first_server_index && index <= _last_server_index){
			// Server selected
			resetPages(false);
			resetURLs(false);

			int server_index = index - _first_server_index;

			ServerMetricDefinition server_definition = _results.getDefinition().getServerDefinition().getServerMetricDefinitions().get(server_index);
			_selected_set_id = server_definition.getSetId();

			_listener.serverSelected(server_definition);
		}
		else {
			// Testrun selected
			index -= 2;		// Ignore first two items

			_selected_entry =  _results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(index);
			_selected_set_id = _selected_entry.getSetId();

			populatePages();

			_selected_page = null;

			notifyEntrySelection();
		}
	}

	private void selectSummary() {
		// Forcing item 0 makes a clicked separator snap back to the top-level item.
		_main_chooser.select(0);
		_selected_set_id = _results.getDefinition().getTestSummaryDefinition().getSetId();

		resetPages(false);
		resetURLs(false);

		notifyEntrySelection();
	}

	private void populatePages() {
		// Requires _selected_entry to be set.
		List<PageStepMetricSetDefinition> pages = _selected_entry.getPageStepMetricDefinitions();

		// Enabled, with the choose-page line at index 0, so page i sits at combo index i+1.
		resetPages(true);

		for (PageStepMetricSetDefinition page : pages) {
			_page_chooser.add(page.getName());
		}

		// The URL combo stays disabled until a page is chosen.
		resetURLs(false);
	}

	private void notifyEntrySelection() {
		// A null entry means the top-level summary is current.
		if (_selected_entry == null)
			_listener.summarySelected();
		else
			_listener.profileEntrySelected(_selected_entry);
	}

	private void selectPage() {
		int index = _page_chooser.getSelectionIndex();

		// Index 0 falls back to the entry notification, or the summary one when no entry is set.
		if (index == 0) {
			// Choose page line is selected
			resetURLs(false);
			_selected_page = null;
			if (_selected_entry != null)
				_selected_set_id = _selected_entry.getSetId();
			notifyEntrySelection();
		}
		else {
			--index; // ignore the choose page line
			_selected_page = (PageMetricSetDefinition) _selected_entry.getPageStepMetricDefinitions().get(index);
			_selected_set_id = _selected_page.getSetId();

			populateURLs();
			notifyPageSelection();
		}
	}

	private void notifyPageSelection() {
		_listener.pageSelected(_selected_page);
	}

	private void populateURLs() {
		// Requires _selected_page to be set; URL i sits at combo index i+1.
		resetURLs(true);

		for (TransactionMetricSetDefinition ustats : _selected_page.getTransactionDefinitions()) {
			_url_chooser.add(ustats.getName());
		}
	}

	private void selectURL() {
		int index = _url_chooser.getSelectionIndex();

		// Choosing the choose-URL line re-reports the current page.
		if (index == 0) {
			// Choose URL line is selected
			_selected_set_id = _selected_page.getSetId();
			notifyPageSelection();
		}
		else {
			--index; // ignore the choose URL line
			TransactionMetricSetDefinition ustats = _selected_page.getTransactionDefinitions().get(index);
			_selected_set_id = ustats.getSetId();

			_listener.transactionSelected(ustats);
		}
	}

	private void resetPages(boolean enabled) {
		_page_chooser.removeAll();
		_page_chooser.add(TextFactory.getText("choose_page"));
		_page_chooser.select(0);
		_page_chooser.setEnabled(enabled);

		// Clearing the page here covers every path that disables the page combo.
		_selected_page = null;
	}

	private void resetURLs(boolean enabled) {
		_url_chooser.removeAll();
		_url_chooser.add(TextFactory.getText("choose_URL"));
		_url_chooser.select(0);
		_url_chooser.setEnabled(enabled);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Not currently implemented
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Only the three combos register this class as their listener.
		if (e.getSource() == _main_chooser)
			selectMain();
		else if (e.getSource() == _page_chooser)
			selectPage();
		else if (e.getSource() == _url_chooser)
			selectURL();
	}

	/** Adds listener for changes in test, page or test page selection */
	public void addTestStatsChooserListener(TestItemChooserListener listener) {
		_listener_manger.addTarget(listener);
	}

	public void removeTestStatsChooserListener(TestItemChooserListener listener) {
		_listener_manger.removeTarget(listener);
	}

	/** Retrieves the selected set id of the current selection  */
	public int getSelectedSetId() {
		// Stays -1 until the first selection sets it; setTestStats does not change it.
		return _selected_set_id;
	}

	private MethodDispatcher _listener_manger = new MethodDispatcher(TestItemChooserListener.class);

	/**
	 * Must stay declared after _listener_manger: field initializers run in textual order, and this
	 * one reads it. Every listener callback in this class goes through this object.
	 */
	protected TestItemChooserListener _listener = (TestItemChooserListener) MethodDispatcher.getImplementation(_listener_manger);

	private Combo _main_chooser;
	private Combo _page_chooser;
	private Combo _url_chooser;

	private LoadtestResult _results;

	/**
	* Selected profile entry, or null if no profile entry is currently selected.
	*/
	private ProfileEntryMetricSetDefinition _selected_entry;

	/**
	 * Selected page on the current profile, or null if none of the pages are currently selected.
	 */
	private PageMetricSetDefinition _selected_page;

	/** Set id of currently selected item */
	private int _selected_set_id = -1;

	/** Index of the first engine item in the main combo.	 */
	private int _first_engine_index;

	/** Index of the last engine item in the main combo.	 */
	private int _last_engine_index;

	/** Index of the first server item in the main combo.	 */
	private int _first_server_index;

	/** Index of the last server item in the main combo.	 */	
	private int _last_server_index;

	private static final String CHOICE_SEPARATOR = "---------------";
}
