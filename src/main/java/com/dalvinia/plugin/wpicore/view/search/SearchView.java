/*
 * Provides a search over the current selection, which may be a test case, one of its web pages or
 * a single transaction. showSelection records the selection and enables Start only for those three
 * kinds. Pressing Start with non-blank text saves the text and combo index in the plugin settings,
 * disables Start, builds SearchSettings from the combo index and calls SearchResult.search with
 * this view as progress listener. Progress and the final result reach the output area through
 * AsyncUpdater, and searchComplete re-enables Start. createView reads the saved text and target
 * back.
 */
package com.dalvinia.plugin.wpicore.view.search;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.search.SearchProgressListener;
import com.aldelix.trainer.model.search.SearchResult;
import com.aldelix.trainer.model.search.SearchSettings;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.LengthyOperationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SearchView extends WPSelectionView implements SelectionListener, SearchProgressListener {
	
	public static final String ID = "com.dalvinia.plugin.wpicore.view.search.SearchView"; 
	private Label _selection_label;
	private Text _input_field;
	private Text _output_area;

	/**
	 * Set only by showSelection for the three supported kinds; any other selection leaves it
	 * unchanged but disables Start.
	 */
	private Object _selection;
	
	/**
	 * Settings section name, with the keys for the text and target that doSearch writes and
	 * createView restores.
	 */
	private static final String SETTINGS		 = "SearchView";
	private static final String SEARCH_TEXT_SETTING = "search_text";
	private static final String SEARCH_TARGET_SETTING = "search_target";
	private Button _start_button;
	private Combo _search_target;

	@Override
	public String getToolTipForTitle() {
	    return TextFactory.getText("SearchView.tooltip");
	}

	@Override
	public String getHelpContextId() {
	    return("com.dalvinia.analyzer.help.search_view");
	}

	@Override
	public void setFocus() {
	    _input_field.setFocus();
	}

	@Override
	public Control createView(Composite parent) {
	    Composite root = new Composite(parent, SWT.NONE);
	    // Five columns hold the "Search" label, target combo, "for" label, text field and Start
	    // button; the selection label and the output area each span all five.
	    root.setLayout(new GridLayout(5, false));
	    _selection_label = new Label(root, SWT.NONE);
	    GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 5, 1);
	    _selection_label.setLayoutData(gd);

	    Label l = new Label(root, SWT.NONE);
	    gd = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
	    l.setLayoutData(gd);
	    l.setText(TextFactory.getText("Search"));
	    _search_target = new Combo(root, SWT.READ_ONLY);
	    gd = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
	    _search_target.setLayoutData(gd);
	    _search_target.setToolTipText(TextFactory.getText("SearchView.search_target.tip"));
	    // Item order matters: doSearch maps index 0 to all parts and indexes 1 to 5 to request
	    // body, response body, request headers, response headers and URLs, in the order added
	    // here.
	    _search_target.add(TextFactory.getText("everything"));
	    _search_target.add(TextFactory.getText("request_content"));
	    _search_target.add(TextFactory.getText("response_content"));
	    _search_target.add(TextFactory.getText("request_headers"));
	    _search_target.add(TextFactory.getText("response_headers"));
	    _search_target.add(TextFactory.getText("URLs"));
	    // If the saved target cannot be read as an int, the NumberFormatException handler falls
	    // back to index 0, "everything".
	    try {
	       _search_target.select(WpiCore.getDefault().getSettings(SETTINGS).getInt(SEARCH_TARGET_SETTING));
	    } catch (NumberFormatException e1) {
	       _search_target.select(0);
	    }

	    l = new Label(root, SWT.NONE);
	    gd = new GridData(SWT.FILL, GridData.CENTER, false, false, 1, 1);
	    l.setLayoutData(gd);
	    l.setText(TextFactory.getText("for"));
	    _input_field = new Text(root, SWT.BORDER);
	    gd = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
	    _input_field.setLayoutData(gd);
	    _input_field.setToolTipText(TextFactory.getText("SearchView.search_text.tip"));
	    // null means no text was ever saved, and the field then starts empty.
	    String last_text = WpiCore.getDefault().getSettings(SETTINGS).get(SEARCH_TEXT_SETTING);
	    if (last_text != null) {
	        _input_field.setText(last_text);
	    }
	    _start_button = new Button(root, SWT.PUSH);
	    gd = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
	    _start_button.setLayoutData(gd);
	    _start_button.setText(TextFactory.getText("Start"));
	    _start_button.addSelectionListener(this);
	    // Start stays disabled until showSelection accepts a supported selection.
	    _start_button.setEnabled(false);
	    _output_area = new Text(root, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY);
	    gd = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
	    _output_area.setLayoutData(gd);
	    _output_area.setBackground(_output_area.getDisplay().getSystemColor(SWT.COLOR_WHITE));
	    return(root);
	}

	@Override
	public String getUpdatePendingMessage() {
	    return(TextFactory.getText("searching..."));
	}

	@Override
	public boolean showSelection(Object selection) throws LengthyOperationException {
	   // Each branch stores the selection, labels it with its kind and title, and enables Start.
	   if (selection instanceof TestcaseSelection) {
		   TestcaseSelection tcs = (TestcaseSelection)selection;
	   	   _selection = tcs;
	       HTTPTestCase test_case = tcs.getTestcase();
	       _selection_label.setText(TextFactory.getText("SearchView.selection.testcase") + " " + test_case.getName());
	       _start_button.setEnabled(true);
	   }
	   else if (selection instanceof WebPageSelection) {
		   WebPageSelection wps = (WebPageSelection)selection;
           _selection = wps; 
	       WebPage web_page = wps.getWebPage();
	       _selection_label.setText(TextFactory.getText("SearchView.selection.page") + " " +
	    		   wps.getTestcase().getTitle(web_page));
	       _start_button.setEnabled(true);
	   }
	   else if (selection instanceof TransactionSelection) {
		   TransactionSelection txns = (TransactionSelection)selection;
		   _selection = txns;
		   HttpTransaction transaction = txns.getTransaction();
	       _selection_label.setText(TextFactory.getText("SearchView.selection.txn") + " " +
	    		   txns.getTestcase().getTitle(transaction));
	       _start_button.setEnabled(true);
	   }
	   else {
	      _selection_label.setText(TextFactory.getText("SearchView.noselection"));
	      _start_button.setEnabled(false);
	   }
	   return(true);
	}

	private void doSearch() {
		// Guards against a Start press when no supported selection has been recorded; the message
		// replaces the output text.
		if(_selection == null) {
			_output_area.setText(TextFactory.getText("No_testcase_selected"));
			return;
		}
	    // Both values are saved before the search starts, so they persist even if the search does
	    // not finish.
	    WpiCore.getDefault().getSettings(SETTINGS).put(SEARCH_TEXT_SETTING, _input_field.getText());
	    WpiCore.getDefault().getSettings(SETTINGS).put(SEARCH_TARGET_SETTING, _search_target.getSelectionIndex());		
	    // Start stays off while this search runs and only searchComplete turns it back on, so the
	    // button cannot start a second search meanwhile.
	    _start_button.setEnabled(false);
	    SearchSettings search_settings =  null;
		// Index 0 uses the constructor that takes true; every other index uses the plain
		// constructor and sets exactly one flag. For example, index 3 sets only
		// _search_request_headers. An index outside 1 to 5, such as -1 when nothing is selected,
		// sets no flag.
		if(_search_target.getSelectionIndex() == 0) {
			search_settings = new SearchSettings(_input_field.getText(), true);			
		}else {
			search_settings = new SearchSettings(_input_field.getText());
			switch (_search_target.getSelectionIndex()) {
				case 1:
					search_settings._search_request_body = true;
					break;
				case 2:
					search_settings._search_response_body = true;
					break;
				case 3:
					search_settings._search_request_headers = true;
					break;
				case 4:
					search_settings._search_response_headers = true;
					break;
				case 5:
					search_settings._search_urls = true;
					break;
			}
		}
		// The narrower the selection, the more scope arguments are passed: a test case alone, then
		// a web page, then the page together with one transaction.
		if(_selection instanceof TestcaseSelection){
			TestcaseSelection selection = (TestcaseSelection)_selection;
	        SearchResult.search(selection.getTestcase(), search_settings, this);
		}
		else if (_selection instanceof WebPageSelection) {
			WebPageSelection selection = (WebPageSelection)_selection;
	        SearchResult.search(selection.getTestcase(), selection.getWebPage(), search_settings, this);
		}
		else if(_selection instanceof TransactionSelection){
			TransactionSelection selection = (TransactionSelection)_selection;
           SearchResult.search(selection.getTestcase(), selection.getWebPage(), selection.getTransaction(), search_settings, this);			
		}
	}

	@Override
	public String getNoDisplayMessage() {
	    return(TextFactory.getText("SearchView.noselection"));
	}

	@Override
	public void progressUpdate(int transactions_searched, int total_transactions) {
	      // Passes the searched count and total, for example 3 and 10, as message arguments for
	      // the localized progress text.
	      AsyncUpdater.getInstance().updateText(_output_area, TextFactory.getText("SearchView.progress", new Object[]{Integer.valueOf(transactions_searched), Integer.valueOf(total_transactions)}));
	}

	@Override
	public void searchComplete(com.aldelix.trainer.model.search.SearchResult results)  {
	      // Re-enabling Start here ends the disabled state set in doSearch; like the progress
	      // text, it goes through AsyncUpdater.
	      AsyncUpdater.getInstance().updateText(_output_area, results.toString());    
	      AsyncUpdater.getInstance().updateEnabledState(_start_button, true);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent event) {
			
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// Blank or whitespace-only text silently skips the search, but doSearch searches for the
		// untrimmed text.
		if (_input_field.getText().trim().length() > 0) {
			doSearch();		
		}
	}

   
}
