/*
 * Lists the browsers held by the shared BrowserConfigurationManager in the page's table and edits
 * one at a time in a details area. fillBrowserList rebuilds the table from the manager, and a
 * table selection flows through settingsSelectionChanged into fillDetails. The Add, Delete,
 * Make_Default and Auto_Detect buttons are handled in itemSelected, and applyPressed checks the
 * form fields and writes them back to the manager. _selectedBrowser decides whether applyPressed
 * edits an existing browser or adds a new one (when null), while _defaultBrowser keeps the
 * default's name so it can be protected from deletion.
 */
package com.dalvinia.plugin.wpicore.editors.proxy;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.CustomBrowser;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.plugin.wpicore.prefs.WPPreferencePage;
import com.dalvinia.swt.PreferenceWidget;
import com.dalvinia.swt.WPImageCache;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class BrowserSettingsEditor extends PreferenceWidget {

	
	private Text _name;
	private Text _path;
	private Text _version;
	private Button _cookies;
	private Button _cache;
	private Button _chooser;
	private Button _use_system_settings;
	private Button _continue_recording;
	/**
	 * Null when no row is selected or after Add; applyPressed then builds a new CustomBrowser
	 * instead of editing this one.
	 */
	private Browser _selectedBrowser = null;
	/**
	 * All reads and writes of browsers and the default go through this single shared manager.
	 */
	private BrowserConfigurationManager _manager = BrowserConfigurationManager.getInstance();
	/**
	 * Indexes into myButtons; they match the order in which addButtons() adds the entries, so
	 * reordering that list means changing these too.
	 */
	private static int	ADD_BUTTON = 0;
	private static int DELETE_BUTTON = 1;
	private static int DEFAULT_BUTTON = 2;
	private static int DETECT_BUTTON = 3;
	/**
	 * The default is tracked by name, so the Delete check and the Make_Default marking compare
	 * names, not objects.
	 */
	private String _defaultBrowser = null;
	private Image defaultImage;
	private Image emptyImage;
	
	/**
	 * The images are fetched once and kept, because the Make_Default handler finds marked rows by
	 * comparing image references with ==.
	 */
	public BrowserSettingsEditor(WPPreferencePage page, Composite parent) {
		super(parent);
		
		mySubclass = this;
		_page = page;

		defaultImage = WPImageCache.getInstance().getImage("defaultProxy.gif");
		emptyImage = WPImageCache.getInstance().getImage("empty.gif");

		_table = _page.getTable();
	}


	/**
	 * Each entry is a label key paired with a "true" or "false" string; Delete and Make_Default
	 * get "false", and updateButtonStates enables those two only once a browser is selected.
	 */
	@Override
	public void addButtons() {

		ArrayList<String[]> buttons = new ArrayList<String[]>();	
		
		buttons.add(new String[] {"Add", "true"});
		buttons.add(new String[] {"Delete", "false"});
		buttons.add(new String[] {"Make_Default", "false"});
		buttons.add(new String[] {"Auto_Detect", "true"});


		addButtons(buttons);		
		
	}


	/**
	 * The table is filled last, after every details widget exists; every field starts disabled
	 * until a row is selected or Add is pressed.
	 */
	@Override
	public void initialize() {

		
		createList();
		addButtons();
		
		Group detailsArea = _page.getDetailsArea();
		
		Label label = new Label(detailsArea, SWT.NONE);
		label.setText(TextFactory.getText("Name:"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		_name = new Text(detailsArea, SWT.BORDER);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 3;
		_name.setLayoutData(gridData);
		_name.setEnabled(false);
		
		label = new Label(detailsArea, SWT.NONE);
		label.setText(TextFactory.getText("Version:"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		_version = new Text(detailsArea, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);	
		gridData.horizontalSpan = 2;
		_version.setLayoutData(gridData);
		_version.setEnabled(false);
		
		label = new Label(detailsArea, SWT.NONE);
		label.setText(TextFactory.getText("Path:"));
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		_path = new Text(detailsArea, SWT.BORDER);
		// The Path row takes 1 label cell, 5 text cells and 1 button cell, and each checkbox row
		// below takes an empty label plus 6 cells, so these rows fill seven columns.
		gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 5, 1);
		gridData.grabExcessHorizontalSpace = true;
		_path.setLayoutData(gridData);
		_path.setEnabled(false);
		
		_chooser = new Button(detailsArea, SWT.PUSH);
		_chooser.setText(TextFactory.getText("BrowserSettingsEditor.button.choose"));
		_chooser.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				
				// open() returns null when the dialog is cancelled, which leaves the path text
				// unchanged; nothing is saved until applyPressed.
				FileDialog fileDialog = new FileDialog(getShell() , SWT.SINGLE);
				
				String result = fileDialog.open();
				if (result != null) {
					_path.setText(result);
				}
			}
		});
		_chooser.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_chooser.setEnabled(false);

		// Empty label used as a spacer so the checkbox starts in the second column under the text
		// fields.
		label = new Label(detailsArea, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

		_cookies = new Button(detailsArea, SWT.CHECK);
		_cookies.setText(TextFactory.getText("BrowserSettingsEditor.label.cookies"));
		_cookies.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_cookies.setEnabled(false);
		
		label = new Label(detailsArea, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));

		_cache = new Button(detailsArea, SWT.CHECK);
		_cache.setText(TextFactory.getText("BrowserSettingsEditor.label.cache"));
		_cache.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_cache.setEnabled(false);
		
		label = new Label(detailsArea, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		_use_system_settings = new Button(detailsArea, SWT.CHECK);
		_use_system_settings.setText(TextFactory.getText("BrowserSettingsEditor.label.use_system_proxy_settings"));
		_use_system_settings.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_use_system_settings.setEnabled(false);

		label = new Label(detailsArea, SWT.NONE);
		label.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		
		_continue_recording = new Button(detailsArea, SWT.CHECK);
		_continue_recording.setText(TextFactory.getText("BrowserSettingsEditor.label.continue_recording_after_process_exits"));
		_continue_recording.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 6, 1));
		_continue_recording.setEnabled(false);
		
		fillBrowserList();

		mainComposite.layout();

	}

	
	
	private void fillBrowserList() {

		
		// Drawing is held off while every row is removed and recreated, and restored at the end.
		_table.setRedraw(false);
		
		// Empty what is there first
		_table.removeAll();
		
		Browser defaultBrowser = _manager.getDefaultBrowser();
		boolean noDefaultSetting = defaultBrowser == null ? true : false;
		
		int browserCount = _manager.getNumberBrowsers();
		
		for (int i = 0; i < browserCount; i++) {

			Browser current = _manager.getBrowser(i);
			
			String name = current.getName();

			// Entries with an empty name get no row, so a row index need not equal the manager
			// index.
			if (name.equals(""))
				continue;
			
			TableItem item = new TableItem(_table, SWT.NONE);
			item.setText(name);
			item.setData(current);

			Image image = emptyImage;
			
			// Check for a default browser or not
			if (noDefaultSetting == false) {

				// Matched by name, so if several browsers share the default's name, each of those
				// rows gets the default image.
				if (name.equals(defaultBrowser.getName())) {

					_defaultBrowser = name;
					image = defaultImage;
				}


			}

			item.setImage(image);
		}
		
		if (defaultBrowser == null) {
			
			// No default set: mark the first one as default
			if (_table.getItemCount() > 0 && _table.getItem(0) != null && _manager.getBrowser(0) != null) {
			
				_defaultBrowser = _table.getItem(0).getText();
				_manager.setDefaultBrowser((Browser)_table.getItem(0).getData());
				_table.getItem(0).setImage(defaultImage);
			}
			
			Debug.log.out("BrowserSettingsEditor.fillBrowserList(): No default browser received from browser config manager");
		}
			
		_table.redraw();

		_table.setRedraw(true);
		
		mainComposite.redraw();
				
	}
	
	
	/**
	 * Called after any change to the table selection.
	 */
	private void settingsSelectionChanged() {

		Browser newSet = getSelectedSet();

		if (newSet == null) {
			
			_selectedBrowser = null;
			disableAll();
			updateButtonStates(null);
			
		} else {
			
			// Load up selected set
			fillDetails(newSet);
			_selectedBrowser = newSet;
			updateButtonStates(_selectedBrowser);
			
			
			if (newSet.isAutoDiscovered() ==  false) {
				_chooser.setEnabled(true);
			}
			
		}

	}


	/**
	 * Returns null when the table has no selection, because getSelectionIndex() gives -1.
	 */
	private Browser getSelectedSet() {
		
		int index = _table.getSelectionIndex();
		if (index == -1)
			return null;
		// Each row carries its browser as item data, because fillBrowserList() skips entries with
		// an empty name and row and manager indices can then differ.
		return (Browser)_table.getItem(index).getData();
	}


	@Override
	public void widgetDefaultSelected(SelectionEvent e) {

	}


	/**
	 * Everything is cleared first so no state from the previous browser remains. CustomBrowser
	 * entries enable the system settings and continue-recording boxes, and other browsers enable
	 * cookies and cache instead. The version text is filled here but left disabled.
	 */
	private void fillDetails(Browser browser) {

		disableAll();
		
		_name.setText(browser.getName());
		_name.setEnabled(true);
		
		_path.setEnabled(browser.isAutoDiscovered() == false);
		_path.setText(browser.getPath());

		_cookies.setEnabled(!(browser instanceof CustomBrowser));
		_cookies.setSelection(browser.getClearCookies());
		
		_cache.setEnabled(!(browser instanceof CustomBrowser));
		_cache.setSelection(browser.getClearCache());
		
		_use_system_settings.setSelection(browser.getUseSystemSettings());
		_use_system_settings.setEnabled((browser instanceof CustomBrowser));
		
		_continue_recording.setSelection(browser.getContinueRecordingAfterProcessExit());
		_continue_recording.setEnabled((browser instanceof CustomBrowser));

		if (browser.getVersion() == null) {
			_version.setText("");
		} else {
			_version.setText(browser.getVersion());
		}
	}


	/**
	 * Clears every field and unchecks every box as well as disabling them, so the form shows
	 * nothing for a blank selection.
	 */
	private void disableAll() {
		
		_name.setText("");
		_name.setEnabled(false);

		_path.setText("");
		_path.setEnabled(false);
		

		_version.setText("");
		_version.setEnabled(false);
		
		_cache.setEnabled(false);
		_cache.setSelection(false);

		_cookies.setEnabled(false);
		_cookies.setSelection(false);

		_chooser.setEnabled(false);

		_use_system_settings.setEnabled(false);
		_use_system_settings.setSelection(false);

		_continue_recording.setEnabled(false);		
		_continue_recording.setSelection(false);	
	}


	/**
	 * Add and Auto_Detect are never touched here. Delete stays off for a system default browser,
	 * while Make_Default is on for any selected one.
	 */
	private void updateButtonStates(Browser browserSelection) {

		
		if (browserSelection == null) {
			myButtons.get(DELETE_BUTTON).setEnabled(false);
			myButtons.get(DEFAULT_BUTTON).setEnabled(false);
			return;
		}

		if (browserSelection.isSystemDefault()) {
			myButtons.get(DELETE_BUTTON).setEnabled(false);
		} else {
			myButtons.get(DELETE_BUTTON).setEnabled(true);
		}

		myButtons.get(DEFAULT_BUTTON).setEnabled(true);
		
		
	}


	/**
	 * A double-click reloads the details only while both Ctrl and Shift are held; it leaves
	 * _selectedBrowser and the buttons unchanged.
	 */
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		
		if ((e.stateMask & SWT.CTRL) != 0 && (e.stateMask & SWT.SHIFT) != 0) {
			
			Browser set = getSelectedSet();
			if (set != null)
				fillDetails(set);
		}
	}


	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	
	@Override
	public void widgetEvent(Event event) {
		
	}


	@Override
	public void textModified(ModifyEvent e) {
		
	}


	/**
	 * The action is chosen by comparing the event source with the table and with each button in
	 * turn.
	 */
	@Override
	public void itemSelected(SelectionEvent e) {

		if (e.getSource() == _table) {
			settingsSelectionChanged();
		} else if (e.getSource() == myButtons.get(DELETE_BUTTON)) {
			
			int selectedIndex = _table.getSelectionIndex();
			
			if (selectedIndex == -1)
				return;
			
			Browser set = (Browser)_table.getItem(selectedIndex).getData();
			
			// The current default cannot be deleted; the user is told and nothing changes.
			if (set.getName().equals(_defaultBrowser)) {

				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), 
						TextFactory.getText("BrowserSettingsEditor.delete.default"));										
				
				return;
			}
			
			_manager.delete(set);

			_selectedBrowser = null;
			// With the selection cleared before the rebuild, settingsSelectionChanged finds no row
			// and blanks the form and disables Delete and Make_Default.
			_table.setSelection(-1);
			fillBrowserList();
			_table.redraw();
			settingsSelectionChanged();

		} else if (e.getSource() == myButtons.get(ADD_BUTTON)) {
			
			// Prepares a blank form for a new browser: with _selectedBrowser null, the next
			// applyPressed adds a CustomBrowser.
			disableAll();
			_name.setEnabled(true);
			_table.deselectAll();
			_selectedBrowser = null;	
			_table.redraw();
			updateButtonStates(null);
			_path.setEnabled(true);
			_chooser.setEnabled(true);
			_name.forceFocus();
			
		} else if (e.getSource() == myButtons.get(DEFAULT_BUTTON)) {

			TableItem[] items = _table.getItems();
			// Make_Default is enabled only while a row is selected, so the selection array has at
			// least one element here.
			TableItem selectedItem = _table.getSelection()[0];
			String selectedName = selectedItem.getText();

			// Mark the selected browser as the default and unmark all others
			for (int i = 0; i < items.length; i++) {

				// Rows are matched by text, so every row with the selected name is marked and the
				// manager's default ends as the last such row.
				if (items[i].getText().equals(selectedName)) {
					_manager.setDefaultBrowser((Browser)items[i].getData());					
					items[i].setImage(defaultImage);
					_defaultBrowser = selectedName;

				} else {

					// If the current item has the default image, clear it
					if (items[i].getImage() == defaultImage) {

						items[i].setImage(emptyImage);
					}

				}
			}	

			_table.forceFocus();
			
		} else if (e.getSource() == myButtons.get(DETECT_BUTTON)) {
			
			// Delete and Make_Default are turned off because the selection is cleared after
			// detection rebuilds the list.
			updateButtonStates(null);
			
			_manager.autoDetect();
			
			fillBrowserList();
			disableAll();
			_table.setSelection(-1);
			_selectedBrowser = null;
		
		} else {
			
			Debug.log.out("No handler");
		}
	}


	@Override
	public void applyPressed() {

		// A disabled name field means neither Add nor a selection has opened the form, so there is
		// nothing to apply.
		if (_name.isEnabled() == false)
			return;
		
		boolean adding = false;
		Browser browser;

		if (_selectedBrowser == null) {

			// Placeholder values that are replaced by setPath and setName below.
			browser = new CustomBrowser("tmp", "tmp");
			adding = true;

		} else
			browser = _selectedBrowser;

		String name = _name.getText().trim();

		// The duplicate-name check runs only when adding, comparing trimmed row texts with the
		// trimmed entry.
		if (adding == true && name.length() > 0) {

			// Check to see if there's already a name with this in the list

			for (int i = 0; i < _table.getItemCount(); i++) {

				if (_table.getItem(i).getText().trim().equals(name)) {

					if (_showWarnings == true)
						MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), 
								TextFactory.getText("BrowserSettingsEditor.name.duplicate"));

					return;
				}
			}
		}

		// An entry of only spaces, such as "   ", trims to length 0 and is rejected here.
		if (name.trim().length() <= 0) {

			if (_showWarnings == true)
				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), 
						TextFactory.getText("BrowserSettingsEditor.name.blank"));

			return;
		}

		String path = _path.getText();

		if (path.length() <= 0) {

			if (_showWarnings == true)
				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"), 
						TextFactory.getText("BrowserSettingsEditor.path.blank"));

			return;
		}

		File checkPath = new File(path);
		
		// Any existing file or directory passes this check.
		if (checkPath.exists() == false) {

			if (_showWarnings == true) 
				MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
					TextFactory.getText("BrowserSettingsEditor.invalid.path"));
			
			return;
		}

		browser.setPath(path);
		
		// Check the entered version only if the version field is enabled
		
		if (_version.isEnabled()) {
			
			String version = _version.getText().trim();
			
			// Runs only when the version field is enabled, which fillDetails leaves off.
			if (version.contains("<unknown>")) {

				if (_showWarnings == true)
					MessageDialog.openInformation(getShell(), TextFactory.getText("Warning"),
							TextFactory.getText("BrowserSettingsEditor.invalid.version"));
				
				return;
			}
			
			browser.setVersion(version);	
		}

		// For a new browser the checkboxes are not read; only path, name and the auto-discovered
		// flag are set.
		if (adding == true) {
			
			browser.setAutoDiscovered(false);

		} else {
			
			// These next 4 fields are only set for an existing browser
			browser.setClearCache(_cache.getSelection());
			browser.setClearCookies(_cookies.getSelection());
			browser.setUseSystemSettings(_use_system_settings.getSelection());
			browser.setContinueRecordingAfterProcessExit(_continue_recording.getSelection());
			
		}
		
		browser.setName(name);

		// A new browser goes to the manager with addBrowser, while an edited one is already held
		// by the manager and is written with saveBrowsers.
		if (adding == true)
			_manager.addBrowser(browser);
		else 
			_manager.saveBrowsers();

		fillBrowserList();
		
		// Find the browser just saved and select it
		for (int i = 0; i < _table.getItemCount(); i++) {
			
			if (_table.getItem(i).getText().equals(browser.getName())) {
				_table.setSelection(i); 
				settingsSelectionChanged();
				_name.forceFocus();
				updateButtonStates(browser);
			} 
		}
		
	}


	@Override
	public void okPressed() {
		
	}


	/**
	 * Reloads the form from the stored browser, so any edits not yet applied are discarded.
	 */
	@Override
	public void setDefaultData() {
		
		if (_selectedBrowser != null) {

			fillDetails(_selectedBrowser);
			
		} else {

			disableAll();
		}
	}

	
	/**
	 * Returns the default's name as last recorded by fillBrowserList or Make_Default, or null if
	 * neither has recorded one.
	 */
	public String getDefaultBrowser() {
		return _defaultBrowser;
	}


	@Override
	public void layoutDetailsArea() {
	}

}
