/*
 * Lets the user pick agent log files to merge into a load test result and, for each file, set a
 * server name, a basic or advanced monitor type and a timing adjustment. Each file gets an
 * AgentLogParser wrapped in a MergeSettings, and all of them sit in _allMergeSettings, which is
 * the table's input. Selecting a row makes that entry _currentMergeSettings, and populateFields
 * copies it into the editing controls, whose modify listeners write edits back to it. After each
 * edit, decideError checks for duplicate names and then the license limit, and sets whether the
 * page is complete. createOperations turns the settings into merge operations, and closeParsers
 * closes the parsers the page opened.
 */
package com.dalvinia.plugin.wpicore.wizards.manualagentlogmerger;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.agent.server.LogFileFormatException;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.widgets.duration.DurationSelector;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

class MergeSettingsPage extends WizardPage {

	/**
	 * Column indices follow the order the TableColumns are created in createControl; getColumnText
	 * switches on them.
	 */
	private static final int COLUMN_FILENAME = 0;

	private static final int COLUMN_SERVERNAME = 1;

	private static final int COLUMN_TYPE = 2;

	/**
	 * Edits the timing adjustment, which its listener stores as the current entry's _duration.
	 */
	private DurationSelector _selector;

	/**
	 * Editable combo pre-filled with the target's server subset names; free text is accepted as a
	 * new name.
	 */
	private Combo _server_name;

	/**
	 * Read-only combo whose index 0 is basic and index 1 is advanced; populateFields and the
	 * listener both rely on that order.
	 */
	private Combo _advanced_mode;

	public MergeSettingsPage(final ManualMergeWizard the_wizard, final List<File> the_file_list) {
		super("mergeSettings");
		this.setTitle(TextFactory.getText("MergeSettingsPage.title"));
		this.setMessage(TextFactory.getText("MergeSettingsPage.message"));
		// _target must be set before addParsers, because makeParser and licenseLimitError both
		// read it.
		_target = the_wizard._target;
		addParsers(the_file_list);
		// The first entry is the one the editing controls show at start; when no file could be
		// read there is none, and the page opens with an empty list to add files to.
		_currentMergeSettings = _allMergeSettings.isEmpty() ? null : _allMergeSettings.get(0);
	}

	/**
	 * Files whose path equals an existing parser's file (File.equals, with no canonicalising) are
	 * skipped, so adding the same file twice from the dialog is a no-op. Duplicates inside
	 * the_file_list itself are not filtered.
	 */
	private void addParsers(final List<File> the_file_list) {
		List<File> files = new ArrayList<File>();
		for (File f : the_file_list) {
			boolean present = false;
			for (MergeSettings ms : _allMergeSettings) {
				if (ms._parser.getFile().equals(f)) {
					present = true;
					break;
				}
			}
			if (!present) {
				files.add(f);
			}
		}
		List<AgentLogParser> the_new_parsers = new ArrayList<AgentLogParser>();
		try {
			// All or nothing per batch: if any file fails, makeParsers has already closed the ones
			// it opened, and none of this batch is added. Format errors and other IOExceptions
			// are shown to the user and logged.
			the_new_parsers = makeParsers(files);
		} catch (IOException e) {
			ErrorDialog.openError(this.getShell(), null, null, new Status(IStatus.ERROR,
					"com.dalvinia.wpicore", e.getLocalizedMessage(), e));
			Debug.log.out("ManualMergeWizard", e);
		}
		// After a failed batch the_new_parsers is still the empty list, so nothing is added.
		_parsers.addAll(the_new_parsers);
		for (AgentLogParser parser : the_new_parsers) {
			MergeSettings ams = new MergeSettings(parser);
			_allMergeSettings.add(ams);
			// Each new entry starts as advanced. If counting it pushes the advanced server count
			// past the license, it is downgraded to basic, so later files in the batch are checked
			// against the reduced count.
			if (licenseLimitError() != null) {
				ams._advanced_mode = false;
			}
		}
	}

	private AgentLogParser makeParser(final File the_file) throws IOException {
		// The parser is bound to _target, and any IOException from opening or initialising it
		// propagates to makeParsers.
		AgentLogParser the_parser = new AgentLogParser(the_file, _target);
		the_parser.initializeManualTestSettings();
		return the_parser;
	}

	/**
	 * Opens the files in order. On the first failure it closes the parsers opened so far and
	 * rethrows, and later files are never opened.
	 */
	private List<AgentLogParser> makeParsers(final List<File> the_files) throws IOException {
		List<AgentLogParser> the_parsers = new ArrayList<AgentLogParser>();
		try {
			for (int i = 0; i < the_files.size(); i++) {
				the_parsers.add(makeParser(the_files.get(i)));
			}
		} catch (IOException e) {
			Debug.log.out("ManualMergeWizard.makeParsers()", e);
			closeParsers(the_parsers);
			throw e;
		}
		return the_parsers;
	}

	/**
	 * Closes every parser held in _parsers.
	 */
	void closeParsers() {
		closeParsers(_parsers);
	}

	/**
	 * A failure to close one parser is logged and swallowed, so the rest are still closed.
	 */
	private void closeParsers(List<AgentLogParser> the_parsers) {
		for (AgentLogParser parser : the_parsers) {
			try {
				parser.closeStream(true);
			} catch (IOException e) {
				Debug.log.out("ManualMergeWizard.closeParsers()", e);
			}
		}
	}

	@Override
	public void createControl(Composite the_parent) {
		Composite the_control = new Composite(the_parent, SWT.NONE);
		// Two columns: the file table and its buttons on the left, the editing controls for the
		// selected file on the right.
		the_control.setLayout(new GridLayout(2, false));

		// make the list of files
		final Composite logfile_list_area = new Composite(the_control, SWT.NONE);
		logfile_list_area.setLayout(new GridLayout(1, false));
		logfile_list_area.setLayoutData(new GridData(GridData.FILL_BOTH));
		// SWT.SINGLE keeps the selection to one row, so one index maps to one MergeSettings.
		_logfile_list = new Table(logfile_list_area, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		_logfile_list.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

		_logfile_list_viewer = new TableViewer(_logfile_list);

		TableColumn column_filename = new TableColumn(_logfile_list, SWT.LEFT);
		column_filename.setText(TextFactory.getText("File"));
		column_filename.setWidth(200);

		TableColumn column_servername = new TableColumn(_logfile_list, SWT.LEFT);
		column_servername.setText(TextFactory.getText("Server"));
		column_servername.setWidth(200);

		TableColumn column_type = new TableColumn(_logfile_list, SWT.LEFT);
		column_type.setText(TextFactory.getText("Type"));
		column_type.setWidth(200);

		_logfile_list.setHeaderVisible(true);
		_logfile_list_viewer.setColumnProperties(new String[] { "file", "server", "type" });
		_logfile_list_viewer.setContentProvider(newContentProvider());
		_logfile_list_viewer.setLabelProvider(newLabelProvider());
		// The input is the live list, so refresh() alone shows added or removed entries.
		_logfile_list_viewer.setInput(_allMergeSettings);
		_logfile_list_viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent the_event) {
				refreshSelection();
			}
		});

		// add some buttons
		Composite list_buttons = new Composite(logfile_list_area, SWT.NONE);
		list_buttons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		list_buttons.setLayout(new GridLayout(2, false));

		Button add_more = new Button(list_buttons, SWT.NONE);
		add_more.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		add_more.setText(TextFactory.getText("Add"));
		add_more.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent the_event) {
				// A cancelled dialog yields an empty list, and addParsers then adds nothing.
				List<File> the_new_files = getMoreLogFiles(getShell());
				addParsers(the_new_files);
				refreshLogfileList();
				decideError();
			}

			public void widgetDefaultSelected(SelectionEvent the_event) {
			}
		});

		_remove_button = new Button(list_buttons, SWT.NONE);
		_remove_button.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false, 1, 1));
		_remove_button.setText(TextFactory.getText("Remove"));
		_remove_button.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent the_event) {
				removeSelection();
				decideError();
			}

			public void widgetDefaultSelected(SelectionEvent the_event) {
			}
		});

		// Only the table and the remove button are touched here, and both already exist; the
		// right-side controls are created below.
		refreshLogfileList(); // update the table and the remove button

		// create editing controls for the selected logfile

		Composite right_side = new Composite(the_control, SWT.NONE);
		right_side.setLayout(new GridLayout(3, false));

		Label name_label = new Label(right_side, SWT.LEFT);
		name_label.setText(TextFactory.getText("MergeSettingsPage.file_name_label"));
		name_label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		_filename_label = new Label(right_side, SWT.NONE);
		_filename_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		Label server_name_label = new Label(right_side, SWT.LEFT);
		server_name_label.setText(TextFactory.getText("MergeSettingsPage.server_name_label"));
		server_name_label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		_server_name = new Combo(right_side, SWT.DROP_DOWN | SWT.BORDER);
		_server_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		// Offers the names of the target's existing server subsets, so a log can be merged into
		// one of them.
		for (ServerMetricDefinition smd : _target.getDefinition().getServerDefinition().getSubsets()) {
			_server_name.add(smd.getName());
		}
		_server_name.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent the_event) {
				// populateFields(null) clears this combo while no entry is current, which fires
				// this listener; the guard keeps that from writing anywhere.
				if (_currentMergeSettings == null) {
					return;
				}
				// Runs on every keystroke, so the table's Server column and the duplicate check
				// follow typing live.
				_currentMergeSettings._name = _server_name.getText();
				_logfile_list_viewer.refresh();
				decideError();
			}
		});

		Label serverTypeLabel = new Label(right_side, SWT.LEFT);
		serverTypeLabel.setText(TextFactory.getText("Type"));
		serverTypeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		_advanced_mode = new Combo(right_side, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		_advanced_mode.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		_advanced_mode.add(TextFactory.getText("ServerMonitorType.wp_basic"));
		_advanced_mode.add(TextFactory.getText("ServerMonitorType.wp_advanced"));
		_advanced_mode.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent the_event) {
				if (_currentMergeSettings == null) {
					return;
				}
				// Index 0 gives basic, as does -1 (no selection); index 1 gives advanced.
				_currentMergeSettings._advanced_mode = _advanced_mode.getSelectionIndex() > 0;
				_logfile_list_viewer.refresh();
				decideError();
			}
		});

		Composite display_area = new Composite(right_side, SWT.NONE);
		display_area.setLayout(new GridLayout(1, true));
		// The load test's own name and start time are shown once and never updated, for comparison
		// with the selected log.
		new ResultTimeDisplay(display_area, TextFactory.getText("Load_Test"))
				.update(_target.getName(), new Date(_target.getStartTime()));
		_log_display = new ResultTimeDisplay(display_area, TextFactory.getText("MergeSettingsPage.agent_log"));
		display_area.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1));

		Label timing_label = new Label(right_side, SWT.LEFT);
		timing_label.setText(TextFactory.getText("MergeSettingsPage.timing_adjustment"));
		timing_label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

		_selector = new DurationSelector(right_side, EnumSet.allOf(Duration.Unit.class));
		// The bounds cover negative as well as positive values, so a log can be shifted either way
		// relative to the load test.
		_selector.init(Duration.NO_DELAY, Integer.MIN_VALUE, Integer.MAX_VALUE, 1, 100);
		_selector.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false), new GridData(SWT.END,
				SWT.CENTER, false, false));
		_selector.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent the_event) {
				if (_currentMergeSettings == null) {
					return;
				}
				// No decideError here, since neither check depends on the duration.
				_currentMergeSettings._duration = _selector.getSelection();
			}
		});

		// once all of that is setup, populate displayed (and not) fields
		populateFields(_currentMergeSettings);
		decideError();

		setControl(the_control);
	}

	private IContentProvider newContentProvider() {
		return new IStructuredContentProvider() {

			public Object[] getElements(Object the_input) {
				// Elements come out in list order, so a table row index equals its index in
				// _allMergeSettings, which refreshSelection relies on.
				return ((List<?>) the_input).toArray(new Object[0]);
			}

			public void inputChanged(Viewer viewer, Object old_input, Object new_input) {
			}

			public void dispose() {
			}

		};
	}

	private ITableLabelProvider newLabelProvider() {
		return new ITableLabelProvider() {

			public void addListener(ILabelProviderListener listener) {
			}

			public void dispose() {
			}

			public boolean isLabelProperty(Object element, String property) {
				return true;
			}

			public void removeListener(ILabelProviderListener listener) {
			}

			public Image getColumnImage(Object element, int column_index) {
				return null;
			}

			public String getColumnText(Object the_element, int the_index) {
				MergeSettings ams = (MergeSettings) the_element;
				switch (the_index) {
				case COLUMN_FILENAME:
					return ams._parser.getFile().getName();
				case COLUMN_SERVERNAME:
					return ams._name;
				case COLUMN_TYPE:
					// The Type column is derived from the flag, so changes in the type combo show
					// after the viewer refreshes.
					ServerMonitorType sym = ams._advanced_mode ? ServerMonitorType.WP_ADVANCED : ServerMonitorType.WP_BASIC;
					return sym.toLocalizedString();
				default:
					return null;
				}
			}

		};
	}

	private void refreshSelection() {
		// With no rows or no selected row the current entry becomes null and populateFields clears
		// the controls.
		if ((_logfile_list.getItems().length > 0) && (_logfile_list.getSelectionIndex() >= 0)) {
			// _currentMergeSettings is set before populateFields runs, so modify events fired
			// while the controls are filled write into the newly selected entry, not the previous
			// one.
			_currentMergeSettings = _allMergeSettings.get(_logfile_list.getSelectionIndex());
		} else {
			_currentMergeSettings = null;
		}
		populateFields(_currentMergeSettings);
	}

	private void refreshLogfileList() {
		_logfile_list_viewer.refresh();
		// Remove is enabled only while the table has rows.
		_remove_button.setEnabled(_logfile_list.getItems().length > 0);
	}

	private void decideError() {
		// The duplicate-name check runs first, so its message wins over the license message.
		// Example: two rows both named "db1" show the duplicate message and leave the page
		// incomplete.
		String error = null;
		if (error == null) {
			error = duplicateNameError();
		}
		if (error == null) {
			error = licenseLimitError();
		}
		this.setErrorMessage(error);
		// The page is also incomplete when the table is empty, even without an error.
		this.setPageComplete((error == null) && (_logfile_list.getItems().length > 0));
	}

	private String duplicateNameError() {
		boolean error = false;
		// Names are compared exactly as typed, so "DB1" and "db1" are not duplicates.
		TreeSet<String> names = new TreeSet<String>();
		for (MergeSettings ams : _allMergeSettings) {
			if (names.contains(ams._name)) {
				error = true;
				break;
			}
			names.add(ams._name);
		}
		if (error) {
			return TextFactory.getText("MergeSettingsPage.duplicate_server_name");
		} else {
			return null;
		}
	}

	private String licenseLimitError() {
		// Only advanced entries count. Building their operations also pushes each entry's duration
		// into its parser, as createOperation does.
		List<AgentLogMergeOperation> new_ops = createOperations(getAdvancedMergeSettings());
		// Starts from the advanced servers the target already has and adds one for each advanced
		// entry that does not replace an existing server. Example: 2 existing, 3 advanced rows,
		// one of which replaces an existing server, gives 4.
		int advanced_servers = _target.getDefinition().getServerDefinition().getNumberAdvancedServers();
		for (AgentLogMergeOperation op : new_ops) {
			if (!op.replacesExisting()) {
				advanced_servers++;
			}
		}
		// The count is checked together with the load profile's estimated maximum users; a
		// non-null message is treated as the limit being exceeded.
		return PrivilegeManager.getInstance().checkServerMonitors(_target.getLoadProfile()
				.getEstimatedMaxUsers(), advanced_servers).getMessage();
	}

	/**
	 * Copies one entry into the editing controls, or clears them when it is null.
	 */
	private void populateFields(final MergeSettings the_live_settings) {
		if (the_live_settings == null) {
			_filename_label.setText("");
			_selector.setSelection(Duration.millisecondsToDuration(0L));
			_server_name.setText("");
			_log_display.update("", new Date());
		} else {
			_filename_label.setText(the_live_settings._parser.getFile().getName());
			// The null checks cover calls made while createControl is still building the controls.
			if (_selector != null) {
				_selector.setSelection(the_live_settings._duration);
			}
			if (_server_name != null) {
				String servername = the_live_settings._name;
				// A name from the list is selected; any other name is set as free text.
				int index = _server_name.indexOf(servername);
				if (index >= 0) {
					_server_name.select(index);
				} else {
					_server_name.setText(servername);
				}
			}
			_advanced_mode.select(the_live_settings._advanced_mode ? 1 : 0);
			if (_log_display != null) {
				_log_display.update(the_live_settings._parser.getTestName(), the_live_settings._parser.getLogStartTime());
				// Relayout because the new name and time can change the text widths.
				_log_display._control.layout(true);
			}
		}
	}

	/**
	 * Does nothing without a current entry. Otherwise it closes that entry's parser, drops the
	 * row, and lets refreshSelection take whatever row the table then reports as selected, or
	 * clear the fields.
	 */
	private void removeSelection() {
		if (_currentMergeSettings == null) {
			return;
		}
		// The closed parser stays in _parsers.
		closeParsers(Collections.singletonList(_currentMergeSettings._parser));
		_allMergeSettings.remove(_currentMergeSettings);
		refreshLogfileList();
		refreshSelection();
	}

	//
	// package accessors
	//

	List<MergeSettings> getAdvancedMergeSettings() {
		// Keeps the table order of the advanced entries.
		List<MergeSettings> advanced = new ArrayList<MergeSettings>();
		for (MergeSettings ams : _allMergeSettings) {
			if (ams._advanced_mode) {
				advanced.add(ams);
			}
		}
		return advanced;
	}

	/**
	 * One operation per row, in table order.
	 */
	List<AgentLogMergeOperation> createOperations() {
		return createOperations(_allMergeSettings);
	}

	List<AgentLogMergeOperation> createOperations(List<MergeSettings> the_settings_list) {
		List<AgentLogMergeOperation> result = new ArrayList<AgentLogMergeOperation>();
		for (MergeSettings ams : the_settings_list) {
			result.add(ams.createOperation());
		}
		return result;
	}

	//
	// class definitions
	//

	private class MergeSettings {

		/**
		 * Duration and name start from what the parser read from the log. Advanced mode defaults
		 * to true, and addParsers may downgrade it.
		 */
		private MergeSettings(final AgentLogParser the_parser) {
			_parser = the_parser;
			_duration = the_parser.getLogLeadTime();
			_name = the_parser.getServerName();
			_advanced_mode = true;
		}

		AgentLogMergeOperation createOperation() {
			// Applies the edited timing adjustment to the parser before the operation is built.
			_parser.setLogLeadTime(_duration);
			ServerMetricDefinition existing_def = null;
			// The target's definitions are searched under the storage modification lock, so they
			// are not changed while being iterated.
			synchronized (MetricStorageService.getModificationLock()) {
				for (ServerMetricDefinition smd : _target.getDefinition().getServerDefinition()
						.getServerMetricDefinitions()) {
					// Exact name match. When nothing matches, existing_def stays null and the
					// operation is built for a new server.
					if (_name.equals(smd.getName())) {
						existing_def = smd;
						break;
					}
				}
			}
			// The operation takes the current name and monitor type along with the matched
			// definition.
			return new AgentLogMergeOperation(_parser, _target, existing_def, _name, _advanced_mode);
		}

		/**
		 * The parser is fixed for the entry's lifetime, and its file identifies the entry in
		 * addParsers.
		 */
		final AgentLogParser _parser;

		Duration _duration;

		String _name;

		boolean _advanced_mode;
	}

	/**
	 * A titled group with two read-only rows, a name and a start time, used for the load test and
	 * for the selected log.
	 */
	static class ResultTimeDisplay {
		ResultTimeDisplay(Composite the_parent, String the_name) {
			_control = new Group(the_parent, SWT.NONE);
			_control.setText(the_name);
			_control.setLayout(new GridLayout(2, false));
			// Both captions are looked up through TextFactory like every other label.
			_name = createRow("Name:");
			_time = createRow("MergeSettingsPage.startat");
			_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		}

		private Text createRow(String the_caption_key) {
			Label label = new Label(_control, SWT.LEFT);
			label.setText(TextFactory.getText(the_caption_key));
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			Text name_field = new Text(_control, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
			name_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			return name_field;
		}

		/**
		 * Times are formatted with the shared date-time formatter in the default locale.
		 */
		public void update(String the_name, Date the_time) {
			_name.setText(the_name);
			_time.setText(_date_formatter.format(the_time));
		}

		private final Text _name;

		private final Text _time;

		final Group _control;
	}

	//
	// class constants
	//

	static final DateFormat _date_formatter = DateFormat.getDateTimeInstance();

	//
	// instance fields
	//

	private Table _logfile_list = null;

	private TableViewer _logfile_list_viewer = null;

	private Label _filename_label = null;

	/**
	 * Row order of the table, and the list that selection indices index into.
	 */
	private List<MergeSettings> _allMergeSettings = new ArrayList<MergeSettings>();

	/**
	 * The entry the editing controls write into, or null when no row is selected or no file is
	 * loaded.
	 */
	private MergeSettings _currentMergeSettings;

	private final LoadtestResult _target;

	private ResultTimeDisplay _log_display;

	/**
	 * Every parser added by addParsers, in the order they were added.
	 */
	private final List<AgentLogParser> _parsers = new ArrayList<AgentLogParser>();

	private Button _remove_button;

	//
	// static methods
	//

	public static final List<File> getMoreLogFiles(Shell parent) {
		// get a dialog for selecting a file to merge
		FileDialog dialog;
		// SWT.MULTI lets several logs be picked at once, with *.dat offered as the first filter.
		dialog = new FileDialog(parent.getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setFilterExtensions(new String[] { "*.dat", "*.*" });
		if (dialog.open() != null) {
			String[] names = dialog.getFileNames();
			List<File> newfiles = new ArrayList<File>();
			for (String n : names) {
				// The dialog returns bare names, so each is joined with the filter path to form a
				// full path.
				newfiles.add(new File(dialog.getFilterPath(), n));
			}
			return newfiles;
		} else {
			// user didn't select a file to merge
			return Collections.emptyList();
		}
	}

}
