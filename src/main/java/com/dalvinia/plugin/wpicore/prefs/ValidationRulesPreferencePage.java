/*
 * Edits the global content validation rules in a checkbox table with add and remove buttons, plus
 * an editing section bound to the one selected rule. A post-selection listener on the table calls
 * selectValidationRule, which stores the rule in _selected_entry and copies its fields into the
 * editors. Each editor listener writes back into _selected_entry, refreshes the matching table
 * column and sets _dirty. checkError and updateValidity turn the rule list into the page's error
 * message and valid state. init must run before createContents, which uses the workbench.
 * performOk saves the rules and, when _dirty, can revalidate the HTTP test cases of every
 * repository under a progress dialog.
 */
package com.dalvinia.plugin.wpicore.prefs;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.validator.global.ContentValidationRule;
import com.dalvinia.net.http.validator.global.ValidationRule;
import com.dalvinia.plugin.wpicore.wizards.composite.PrioritizedFinishable;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationRuleTableHandler;
import com.dalvinia.plugin.wpicore.wizards.validators.ValidationWizard;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;

public class ValidationRulesPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Created in createValidatorListControl. It owns the viewer, the rule list in _validators and
	 * the table manager, which the add and remove buttons keep in step.
	 */
	ValidationRuleTableHandler _table_handler;

	public ValidationRulesPreferencePage() {
		super(TextFactory.getText("ValidationRulesPrefsPage.title"), WPImageCache
				.getInstance().getImageDescriptor("logo16.png"));
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench
	 * )
	 */
	public void init(IWorkbench workbench) {
		// Kept for createContents, which hands it to the table handler and uses its help system,
		// so init has to be called first.
		_workbench = workbench;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse
	 * .swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite validator_list = new Composite(parent, SWT.NONE);
		validator_list.setLayout(new GridLayout());

		createValidatorListControl(validator_list).setLayoutData(
				new GridData(SWT.FILL, SWT.FILL, true, true));

		// The editors must exist before any table selection reaches selectValidationRule, which
		// writes into them.
		_rule_editing_control = createEditingControl(validator_list);
		_rule_editing_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));

		// Loads the rules and fills the table only after both the table and the editors exist.
		initalizeRuleList(validator_list.getShell());

		_workbench.getHelpSystem().setHelp(getControl(),
				"validators_prefs_help");

		return validator_list;
	}

	private Control createValidatorListControl(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);

		container.setLayout(new BorderLayout());

		_table_handler = new ValidationRuleTableHandler(_workbench);

		Control content_table = _table_handler.createTable(container,
				ValidationRulesPreferencePage.this, null);

		content_table.setLayoutData(BorderLayout.CENTER);

		Composite button_container = new Composite(container, SWT.NONE);

		RowLayout row_layout = new RowLayout(SWT.VERTICAL);
		// fill stretches the stacked buttons to the same width.
		row_layout.fill = true;

		button_container.setLayout(row_layout);

		final Button add_button = new Button(button_container, SWT.PUSH);

		add_button.setText(TextFactory
				.getText("ValidationRulesPrefsPage.add_rule"));

		final Button remove_button = new Button(button_container, SWT.PUSH);

		remove_button.setText(TextFactory
				.getText("ValidationRulesPrefsPage.rem_rule"));

		button_container.setLayoutData(BorderLayout.EAST);

		final CheckboxTableViewer table_viewer = _table_handler.getViewer();

		table_viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Checking or unchecking a rule counts as a change even though no editor was
				// touched.
				_dirty = true;
			}
		});

		table_viewer
				.addPostSelectionChangedListener(new ISelectionChangedListener() {
					public void selectionChanged(SelectionChangedEvent event) {
						IStructuredSelection sel = (IStructuredSelection) event
								.getSelection();
						// Any selection whose first element is not a ContentValidationRule,
						// including an empty one, passes null and disables the editors.
						ContentValidationRule rule = null;
						Object obj = sel.getFirstElement();
						if (obj instanceof ContentValidationRule) {
							rule = (ContentValidationRule) obj;
						}
						selectValidationRule(rule);

						// Remove is allowed only for a non-empty selection with no default rule in
						// it. The loop walks backwards and stops at the first default: for
						// [custom, default] it sees the default at index 1 and ends with remove
						// disabled.
						boolean remove_enabled = !sel.isEmpty();

						Object[] selected_elements = sel.toArray();

						// default rules cannot be removed
						for (int ii = selected_elements.length - 1; ii >= 0
								& remove_enabled; --ii) {
							remove_enabled = !((ValidationRule) selected_elements[ii])
									.isDefault();
						}

						remove_button.setEnabled(remove_enabled);
					}
				});

		add_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ContentValidationRule new_rule = new ContentValidationRule();

				// The rule goes into the backing list and the table together so they stay in step.
				_table_handler._validators.getList().add(new_rule);

				_table_handler._table_manager.addItem(new_rule);

				CheckboxTableViewer table_viewer = _table_handler.getViewer();

				// Selecting and revealing the new row, checking it and focusing the message field
				// let the user type its match text at once.
				table_viewer.setSelection(new StructuredSelection(new_rule),
						true);
				table_viewer.setChecked(new_rule, true);

				_search_message_content.setFocus();

				_dirty = true;
			}
		});

		remove_button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				IStructuredSelection sel = (IStructuredSelection) _table_handler
						.getViewer().getSelection();

				// Removed from the backing list before the table, so both drop the same selected
				// elements.
				_table_handler._validators.getList().removeAll(sel.toList());

				Object[] removed_elements = sel.toArray();

				_table_handler._table_manager.removeItems(sel.toArray());

				// If any removed rule was invalid, one checkError pass rescans the remaining
				// rules, so the page can turn valid again. The loop stops after the first such
				// rule.
				for (int ii = removed_elements.length - 1; ii >= 0; --ii) {
					if (!((ContentValidationRule) removed_elements[ii])
							.isValid()) {
						checkError();
						break;
					}
				}

				_dirty = true;
			}
		});

		return container;
	}

	void checkError() {
		String message = null;
		// The empty-message error applies only while a rule is selected; otherwise the message is
		// cleared. Validity is then recomputed from the whole list.
		if (_selected_entry != null && _search_message_content.getCharCount() == 0) {
			message = TextFactory
					.getText("ValidationRulesPrefsPage.error_no_message");
		}
		setErrorMessage(message);
		updateValidity();
	}

	void updateValidity() {
		boolean valid = true;

		Iterator iter = _table_handler._validators.getList()
				.iterator();

		// Stops at the first invalid rule; an empty list leaves the page valid.
		while (iter.hasNext() & valid) {
			valid = ((ValidationRule) iter.next()).isValid();
		}

		setValid(valid);
	}

	/**
	 * Refreshes the given column of the selected rule's row; columns start with 0.
	 */
	void syncTable(int col) {
		// col indexes TABLE_PROPERTIES, so only the named property of _selected_entry's row is
		// redrawn. Callers pass 0 after a message edit and 1 after a radio change.
		_table_handler.getViewer().update(_selected_entry,
				new String[] { ValidationRuleTableHandler.TABLE_PROPERTIES[col] });
	}

	/**
	 * Recurses through composites and enables or disables only the leaf controls. Text widgets are
	 * skipped because their enabled state is set elsewhere: by updateEnabledState in each entry
	 * field, and directly for the message field.
	 */
	private static void changeEnabledState(Control control, boolean enabled) {
		if (control instanceof Composite) {
			Control[] children = ((Composite) control).getChildren();

			for (Control item : children) {
				changeEnabledState(item, enabled);
			}

		} else if (!(control instanceof Text)) {
			control.setEnabled(enabled);
		}
	}

	void selectValidationRule(ContentValidationRule rule) {
		// Must be assigned before the entry fields refresh, since entryUpdated reads
		// _selected_entry.
		_selected_entry = rule;

		changeEnabledState(_rule_editing_control, rule != null);

		_url_entry_field.entryUpdated();
		_mime_entry_field.entryUpdated();

		String message = "";

		if (rule != null) {
			message = rule.getMatchContent();
			// Both radio buttons are set explicitly because a programmatic setSelection in SWT
			// does not clear the other button in the group.
			_match_is_error.setSelection(rule.getMatchIsError());
			_match_not_error.setSelection(!rule.getMatchIsError());
			_omit_for_recording_errors.setSelection(rule
					.getOmitForFlaggedRecording());
		}

		// setText fires the modify listener, which writes the text back into the rule and sets
		// _dirty. Restoring the saved flag keeps a mere selection change from marking the page
		// changed.
		boolean was_dirty = _dirty;
		_search_message_content.setText(message);
		_dirty = was_dirty;
		_search_message_content.setEnabled(rule != null);
	}

	private ExpandableComposite createEditingControl(Composite parent) {

		ExpandableComposite expandable_composite = new Section(parent,
				ExpandableComposite.EXPANDED);

		expandable_composite.setText(TextFactory
				.getText("ValidationRulesPrefsPage.edit_title"));

		Composite container = new Composite(expandable_composite, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		Label message_label = new Label(container, SWT.NONE);

		message_label.setText(TextFactory
				.getText("ValidationRulesPrefsPage.edit_message"));

		message_label.setLayoutData(new GridData(SWT.END, SWT.CENTER, false,
				false));

		_search_message_content = new Text(container, SWT.SINGLE | SWT.BORDER);
		_search_message_content.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false));

		_search_message_content.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Also reached when selectValidationRule clears the field with no rule selected.
				if (_selected_entry == null) {
					return;
				}
				_selected_entry
						.setMatchContent(_search_message_content.getText());
				checkError();
				syncTable(0);
				_dirty = true;
			}
		});

		Group preference_group = new Group(container, SWT.SHADOW_ETCHED_IN);

		preference_group.setLayout(new RowLayout(SWT.VERTICAL));
		preference_group.setText(TextFactory
				.getText("ValidationRulesPrefsPage.validate_title"));

		SelectionAdapter radio_listener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Both buttons share this listener and it reads only _match_is_error, so the
				// events for the deselected and the selected button write the same value. It
				// relies on the buttons being disabled while no rule is selected.
				_selected_entry.setMatchIsError(_match_is_error
						.getSelection());
				syncTable(1);
				_dirty = true;
			}
		};

		_match_is_error = new Button(preference_group, SWT.RADIO);

		_match_is_error.setText(TextFactory
				.getText("ValidationRulesPrefsPage.validate_must_not_find"));

		_match_is_error.addSelectionListener(radio_listener);

		_match_not_error = new Button(preference_group, SWT.RADIO);

		_match_not_error.setText(TextFactory
				.getText("ValidationRulesPrefsPage.validate_must_find"));

		_match_not_error.addSelectionListener(radio_listener);

		preference_group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));

		Control filter_control = createFilterSection(container);
		filter_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				false, 2, 1));

		expandable_composite.setClient(container);

		return expandable_composite;
	}

	/**
	 * Pairs a checkbox with a text field for one optional string property of the selected rule.
	 * The property is null when the checkbox is off or the text is empty. Subclasses supply how
	 * that property is read and written.
	 */
	abstract class OptionalEntryField extends SelectionAdapter implements
			ModifyListener {

		private final Button _enabled;
		final private Text _value;

		OptionalEntryField(Composite parent, String name) {
			_enabled = new Button(parent, SWT.CHECK);

			_enabled.setText(TextFactory.getText("ValidationRulesPrefsPage."
					+ name));

			_enabled.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
					false));

			_value = new Text(parent, SWT.SINGLE | SWT.BORDER);

			_value.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

			_enabled.addSelectionListener(this);
			_value.addModifyListener(this);
		}

		private void updateEnabledState() {
			_value.setEnabled(_enabled.getSelection());
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse
		 * .swt.events.SelectionEvent)
		 */
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Text is enabled only while the checkbox is on. The rule is updated right away, so
			// unchecking clears the property to null.
			updateEnabledState();
			updateEntry();
			_dirty = true;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see
		 * org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt
		 * .events.ModifyEvent)
		 */
		public void modifyText(ModifyEvent e) {
			updateEntry();
			_dirty = true;
		}

		private void updateEntry() {
			updateEntry(getValue());
		}

		protected abstract void updateEntry(final String value);

		public String getValue() {
			String data = null;
			// For example, checked with "abc" returns "abc", checked with empty text returns null,
			// and unchecked returns null whatever the text holds.
			if (_enabled.getSelection()) {
				data = _value.getText();
				if (data.length() <= 0) {
					data = null;
				}
			}
			return data;
		}

		protected abstract String getValueFromEntry();

		public void entryUpdated() {
			String data = null;
			// With no rule selected the field shows unchecked and empty; otherwise the checkbox is
			// on exactly when the rule's value is non-null.
			if (_selected_entry != null) {
				data = getValueFromEntry();
			}

			_enabled.setSelection(data != null);

			updateEnabledState();

			if (data == null) {
				data = "";
			}

			// avoid writing the value back into the entry while refreshing
			_value.removeModifyListener(this);

			_value.setText(data);

			_value.addModifyListener(this);
		}

	};

	/**
	 * The rule the editors are bound to, or null when nothing editable is selected.
	 */
	ContentValidationRule _selected_entry = null;
	OptionalEntryField _url_entry_field;
	OptionalEntryField _mime_entry_field;
	Button _omit_for_recording_errors;
	Button _match_is_error;
	Button _match_not_error;
	Text _search_message_content;
	Control _rule_editing_control;

	IWorkbench _workbench;

	/**
	 * Set by any edit, add, remove, check change or defaults reset, and cleared only after a
	 * successful performOk. It decides whether the revalidation prompt appears.
	 */
	private boolean _dirty = false;

	private Control createFilterSection(Composite parent) {
		Group filter_group = new Group(parent, SWT.NONE);

		filter_group.setText(TextFactory
				.getText("ValidationRulesPrefsPage.filter_title"));
		filter_group.setLayout(new GridLayout(2, false));

		// Binds the first optional field to the rule's URL fragment and the second to its MIME
		// type. Both dereference _selected_entry, so they depend on the editors being disabled
		// while no rule is selected.
		_url_entry_field = new OptionalEntryField(filter_group, "filter_urls") {
			@Override
			protected void updateEntry(String value) {
				_selected_entry.setUrlFragment(value);
			}

			@Override
			protected String getValueFromEntry() {
				return _selected_entry.getUrlFragment();
			}
		};

		_mime_entry_field = new OptionalEntryField(filter_group, "filter_mime") {
			@Override
			protected void updateEntry(String value) {
				_selected_entry.setMimeType(value);
			}

			@Override
			protected String getValueFromEntry() {
				return _selected_entry.getMimeType();
			}
		};

		_omit_for_recording_errors = new Button(filter_group, SWT.CHECK);

		_omit_for_recording_errors
				.setText(TextFactory
						.getText("ValidationRulesPrefsPage.filter_omit_when_recording_flagged"));

		_omit_for_recording_errors.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true, false, 2, 1));

		_omit_for_recording_errors.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Writes the checkbox state straight into the selected rule on each toggle.
				_selected_entry
						.setOmitForFlaggedRecording(_omit_for_recording_errors
								.getSelection());
				_dirty = true;
			}
		});

		return filter_group;
	}

	private void initalizeRuleList(Shell shell) {

		try {
			// A load failure is reported, but the table is still reset from whatever the rule list
			// holds.
			_table_handler._validators.loadFromFile();
		} catch (Exception ex) {
			ErrorDialog.openError(
					shell,
					null,
					null,
					new Status(
							IStatus.ERROR,
							"com.dalvinia.wpicore",
							0,
							_table_handler.getFileLoadFailureMessage(ex),
							ex));
		}

		_table_handler.resetTable();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.preference.PreferencePage#performDefaults()
	 */
	@Override
	protected void performDefaults() {
		// Reloads the rules the same way as at page creation, then marks the page dirty so OK will
		// offer revalidation.
		initalizeRuleList(getShell());
		super.performDefaults();
		_dirty = true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.preference.PreferencePage#performOk()
	 */
	@Override
	public boolean performOk() {

		try {
			// Rules are saved before the prompt, so they persist whether or not the user chooses
			// to revalidate.
			_table_handler._validators.saveToFile();

			if (_dirty) {
				MessageBox pop = new MessageBox(getShell(), SWT.ICON_QUESTION
						| SWT.YES | SWT.NO);
				pop.setText(TextFactory
						.getText("ValidationRulesPrefsPage.global_rules_changed_alert_title"));
				pop.setMessage(TextFactory
						.getText("ValidationRulesPrefsPage.global_rules_changed_alert_text"));

				final ArrayList<PrioritizedFinishable> tasks = new ArrayList<PrioritizedFinishable>();
				if (pop.open() == SWT.YES) {
					// Each HTTP test case in every repository adds its tasks to the shared list
					// through a ValidationWizard with default settings.
					for (WptRepository r : (List<WptRepository>) (List) RepositoryManager.getInstance().getRepositoryList()) {
						for (HTTPTestCase httptc : (List<HTTPTestCase>) (List) r.getTestcaseList()) {
							ValidationWizard wiz = new ValidationWizard(httptc);
							wiz.flattenWithDefaultSettings(tasks);
						}
					}
				}

				// Orders tasks by their natural ordering. If the user answered No, the list is
				// empty and the progress dialog runs with no work.
				Collections.sort(tasks);

				ProgressMonitorDialog pmd = new ProgressMonitorDialog(null);
				// Runs in a forked thread without a cancel button. Each task is cast to
				// IRunnableWithProgress and given one unit of the SubMonitor.
				pmd.run(true, false, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor)
							throws InvocationTargetException,
							InterruptedException {
						final SubMonitor progress = SubMonitor.convert(
								monitor, tasks.size());

						for (final PrioritizedFinishable prio : tasks) {
							((IRunnableWithProgress) prio).run(progress.newChild(1));
						}

						progress.done();
					}
				});

			}
			// Reached only when saving and any revalidation succeed; a failure leaves _dirty set.
			_dirty = false;
		} catch (Exception ex) {
			// Any failure, from saving or from a task, is logged and reported with the destination
			// of the preferences file. Returning false keeps the page open.
			Debug.log.out("GlobalValidatorPreferencePage.performOk()", ex);

			Status error_status = new Status(
					IStatus.ERROR,
					"com.dalvinia.wpicore",
					0,
					TextFactory
							.getText("ValidationRulesPrefsPage.save_error_message",
									new Object[] { _table_handler._validators._prefs_file
											.getDestination() }), ex);

			ErrorDialog.openError(getShell(), null, null, error_status);

			return false;
		}

		return super.performOk();
	}

}
