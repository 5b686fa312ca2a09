/*
 * An SWT panel lets the user choose how the user levels of a load test result are picked, with
 * three modes: automatic (a null selector, so a default is built from the load profile), fixed
 * intervals read from four numeric fields, or a manual list edited with add and remove buttons.
 * The current choice lives in _selector. Radio, button and focus events replace or change it and
 * then call updateFields, which sets the radio buttons to match, rebuilds the level list with
 * sample counts and tells the OkToSaveListener targets whether saving is allowed. saveSettings
 * writes the chosen selector back to the result.
 */
package com.dalvinia.plugin.wpicore.editors.reports;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.IncrementalUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.ManualUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelRenderer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.swt.ImageButton;
import com.dalvinia.swt.Spacer;
import com.dalvinia.swt.ValidatedText;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.text.CharacterVerifier;
import com.dalvinia.util.MethodDispatcher;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;

public class UserLevelSelectorEditor extends Composite implements SelectionListener, FocusListener
{
	public UserLevelSelectorEditor(Composite parent, LoadtestResult result)
	{
		super(parent, SWT.NONE);
		_result = result;
		
		setLayout(new GridLayout(3, false));
		
		Label prompt_label = new Label(this, SWT.NONE);
		prompt_label.setText(TextFactory.getText("UserLevelSelectorEditor.prompt"));
		prompt_label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		
		_automatic_button = new Button(this, SWT.RADIO);
		_automatic_button.setText(TextFactory.getText("Automatic"));
		_automatic_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		_automatic_button.addSelectionListener(this);
		
		_interval_button = new Button(this, SWT.RADIO);
		_interval_button.setText(TextFactory.getText("Intervals:"));
		_interval_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		_interval_button.addSelectionListener(this);
		
		Spacer indent_spacer = new Spacer(this, 25, 25);
		indent_spacer.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		Composite interval_wrapper = new Composite(this, SWT.NONE);
		interval_wrapper.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 2, 1));
		constructIntervalGroup(interval_wrapper);
		
		_manual_button = new Button(this, SWT.RADIO);
		_manual_button.setText(TextFactory.getText("Manual"));
		_manual_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		_manual_button.addSelectionListener(this);
		
		Spacer spacer1 = new Spacer(this, 1, 1);
		spacer1.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		Spacer spacer2 = new Spacer(this, 100, 15);
		spacer2.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		Spacer spacer = new Spacer(this, 1, 1);
		spacer.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));

		Label label = new Label(this, SWT.NONE);
		label.setText(TextFactory.getText("Selected_levels:"));
		label.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		
		_level_list = new List(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		GridData ld = new GridData(GridData.FILL, GridData.BEGINNING, false, false, 2, 5);
		ld.heightHint = 150;
		_level_list.setLayoutData(ld);
		_level_list.addSelectionListener(this);

		_add_button = new ImageButton(this,
				WPImageCache.getInstance().getImage("add_button.gif"),
				WPImageCache.getInstance().getImage("add_button-disabled.gif"));
		_add_button.setToolTipText(TextFactory.getText("UserLevelSelectorEditor.add_tooltip"));
		_add_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		_add_button.addSelectionListener(this);
		
		_remove_button = new ImageButton(this,
				WPImageCache.getInstance().getImage("delete_button.gif"),
				WPImageCache.getInstance().getImage("delete_button-disabled.gif"));
		_remove_button.setToolTipText(TextFactory.getText("UserLevelSelectorEditor.del_tooltip"));
		_remove_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		_remove_button.setEnabled(false);
		_remove_button.addSelectionListener(this);
		
		_save_settings_button = new Button(this, SWT.CHECK);
		_save_settings_button.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		_save_settings_button.setText(TextFactory.getText("UserLevelSelectorEditor.save_settings"));
		
		// The selector is read only after every widget exists, because initFields reaches all of
		// them. _listener is a field initializer, so it already exists here, but nothing can have
		// been added through addOkToSaveListener yet, so no target receives the save state worked
		// out during construction.
		_selector = result.getUserLevelSelector();
		initFields();
	}
	
	private void constructIntervalGroup(Composite container)
	{
		container.setLayout(new GridLayout(5, false));
		
		Label label1 = new Label(container, SWT.NONE);
		label1.setText(TextFactory.getText("start_at"));
		label1.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		_interval_start_users = new ValidatedText(container, SWT.BORDER);
		_interval_start_users.setPreferredWidth(5);
		_interval_start_users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_interval_start_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		_interval_start_users.addFocusListener(this);
		// These defaults (start 10, every 10, plus or minus 0, until 10000) matter even in
		// automatic or manual mode, because updateLevelList reads the interval field on every
		// call. initFields overwrites them when the stored selector is incremental.
		_interval_start_users.setText("10");
		
		Label label2 = new Label(container, SWT.NONE);
		label2.setText(TextFactory.getText("users"));
		label2.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
		
		Label label3 = new Label(container, SWT.NONE);
		label3.setText(TextFactory.getText("then_every"));
		label3.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		_interval_users = new ValidatedText(container, SWT.BORDER);
		_interval_users.setPreferredWidth(5);
		_interval_users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_interval_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		_interval_users.addFocusListener(this);
		_interval_users.setText("10");
		
		Label label4 = new Label(container, SWT.NONE);
		label4.setText(TextFactory.getText("plusminus"));
		label4.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		_interval_range_users = new ValidatedText(container, SWT.BORDER);
		_interval_range_users.setPreferredWidth(5);
		_interval_range_users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_interval_range_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		_interval_range_users.addFocusListener(this);
		_interval_range_users.setText("0");
		
		Label label5 = new Label(container, SWT.NONE);
		label5.setText(TextFactory.getText("users"));
		label5.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		Label label6 = new Label(container, SWT.NONE);
		label6.setText(TextFactory.getText("until"));
		label6.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		
		_interval_end_users = new ValidatedText(container, SWT.BORDER);
		_interval_end_users.setPreferredWidth(5);
		_interval_end_users.addVerifyListener(CharacterVerifier.POSITIVE_INTEGER_VERIFIER);
		_interval_end_users.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 1, 1));
		_interval_end_users.addFocusListener(this);
		_interval_end_users.setText("10000");
	}
	
	private void initFields()
	{
		// The list is built from the selector itself before the fields are filled in, so the
		// fields do not affect the first list.
		updateFields();
		
		if (_selector instanceof IncrementalUserLevelSelector)
		{
			IncrementalUserLevelSelector sinc = (IncrementalUserLevelSelector) _selector;
			_interval_start_users.setText(Integer.toString(sinc.getStart()));
			_interval_users.setText(Integer.toString(sinc.getInterval()));
			_interval_end_users.setText(Integer.toString(sinc.getEnd()));
			_interval_range_users.setText(Integer.toString(sinc.getRange()));
		}
	}
	
	private void updateFields()
	{
		if (_selector == null)
		{
			_automatic_button.setSelection(true);
			_interval_button.setSelection(false);
			_manual_button.setSelection(false);
		}
		else if (_selector instanceof ManualUserLevelSelector)
		{
			_automatic_button.setSelection(false);
			_interval_button.setSelection(false);
			_manual_button.setSelection(true);
		}
		else if (_selector instanceof IncrementalUserLevelSelector)
		{
			_automatic_button.setSelection(false);
			_interval_button.setSelection(true);
			_manual_button.setSelection(false);
		}
		
		updateLevelList();
	}
	
	private void updateLevelList()
	{
		// A zero or empty interval is rejected: report it and leave the list as it is.
		if (_interval_users.getText().length() == 0 || Integer.parseInt(_interval_users.getText()) == 0)
		{
			// This check runs in every mode, not just the interval mode, so an interval of 0 also
			// stops the list from refreshing in automatic or manual mode.
			_listener.saveStateChanged(false, TextFactory.getText("UserLevelSelectorEditor.zero.message"));
			return;
		}
		
		// Automatic mode: the levels come from a default selector built each time. Any failure
		// gives an empty list, which leaves n_samples at 0 and so disables saving below.
		if (_selector == null)
		{
			try
			{
				_levels = UserLevelSelector.createDefault(_result.getLoadProfile(),
						_result).getLevels(_result);
			}
			catch (Throwable t)
			{
				Debug.log.out("UserLevelSelectorEditor.updateFields()", t);
				_levels = new java.util.ArrayList<UserLevel>();
			}
		}
		else
			_levels = _selector.getLevels(_result);
		
		_level_list.deselectAll();
		_level_list.removeAll();
		// Counts the samples over all levels. For example, levels matching 3 and 0 samples give 3,
		// which allows saving; if every level matches none, the total is 0 and the warning message
		// is sent.
		int n_samples = 0;
		for (UserLevel level : _levels)
		{
			StringBuffer buf = new StringBuffer(UserLevelRenderer.INSTANCE.render(level, PlainContext.INSTANCE));
			
			int nl = level.countMatchingSamples(_result);
			
			buf.append(TextFactory.getText("UserLevelSelectorEditor.N_samples",
					new Object[] { Integer.valueOf(nl) }));
			_level_list.add(buf.toString());
			n_samples += nl;
		}
		// The list was just cleared, so no row is selected and there is nothing to remove.
		_remove_button.setEnabled(false);
		
		if (n_samples > 0)
			_listener.saveStateChanged(true, null);
		else
			_listener.saveStateChanged(false, TextFactory.getText("UserLevelSelectorEditor.message"));
	}
	
	public void saveSettings()
	{
		// In automatic mode _selector is null, so null is stored. The parent profile is changed
		// only when the check box is ticked.
		_result.setUserLevelSelector(_selector);
		if (_save_settings_button.getSelection())
			_result.getParentProfile().setUserLevelSelector(_selector);
	}
	
	private void updateListButtonStates()
	{
		if (_level_list.getSelectionCount() == 0)
			_remove_button.setEnabled(false);
		else
			_remove_button.setEnabled(true);
	}
	
	private ManualUserLevelSelector convertToManualList()
	{
		// Moving from automatic or interval mode copies the levels now shown, so the manual list
		// starts with what the user sees. Once the selector is manual, later calls return that
		// same instance, so edits build up on it.
		if (! (_selector instanceof ManualUserLevelSelector))
			_selector = new ManualUserLevelSelector(_levels);
		
		return (ManualUserLevelSelector) _selector;
	}
	
	/**
	 * An empty or unreadable interval field keeps the current selector and disables saving.
	 */
	private boolean readIncrementalSelector()
	{
		try
		{
			// This replaces the selector whatever mode is active, so a focus event on an interval
			// field switches the editor to interval mode.
			_selector = createIncrementalSelector();
			return true;
		}
		catch (NumberFormatException ex)
		{
			_listener.saveStateChanged(false, TextFactory.getText("UserLevelSelectorEditor.add_dialog.warning"));
			return false;
		}
	}

	private IncrementalUserLevelSelector createIncrementalSelector()
	{
		// The constructor takes start, end, interval, range, which is not the order the fields
		// appear on screen.
		return new IncrementalUserLevelSelector(Integer.parseInt(_interval_start_users.getText()),
				Integer.parseInt(_interval_end_users.getText()),
				Integer.parseInt(_interval_users.getText()),
				Integer.parseInt(_interval_range_users.getText()));
	}
	
	public void widgetDefaultSelected(SelectionEvent ev)
	{
	}
	
	public void widgetSelected(SelectionEvent ev)
	{
		// SWT sends a selection event to the radio button being turned off as well as the one
		// turned on. The getSelection checks make each branch act only for the button that became
		// selected.
		if (ev.getSource() == _level_list)
		{
			updateListButtonStates();
		}
		else if (ev.getSource() == _automatic_button && _automatic_button.getSelection())
		{
			_selector = null;
			updateFields();
		}
		else if (ev.getSource() == _interval_button && _interval_button.getSelection())
		{
			// If a field cannot be parsed, the selector stays as it was and the list is not
			// rebuilt.
			if (readIncrementalSelector())
				updateFields();
		}
		else if (ev.getSource() == _manual_button && _manual_button.getSelection())
		{
			convertToManualList();
			updateFields();
		}
		else if (ev.getSource() == _remove_button)
		{
			ManualUserLevelSelector ls = convertToManualList();
			int[] indexes = _level_list.getSelectionIndices();
			// Removes from the last returned index down to the first. When the indices come in
			// ascending order, each removal leaves the positions of the rows still to be removed
			// unchanged.
			for (int i = indexes.length - 1; i >= 0; --i)
				ls.removeLevelAt(indexes[i]);
			
			updateFields();
		}
		else if (ev.getSource() == _add_button)
		{
			InputDialog input_dialog = new InputDialog(getShell(),
					TextFactory.getText("UserLevelSelectorEditor.add_dialog.title"),
					TextFactory.getText("UserLevelSelectorEditor.add_dialog.prompt"), "",
					new IInputValidator() {
						// Returning null marks the text as valid, so OK is only accepted for text
						// that UserLevel.parse takes.
						public String isValid(String text)
						{
							try
							{
								UserLevel.parse(text);
								return null;
							}
							catch (IllegalArgumentException ex)
							{
								return TextFactory.getText("UserLevelSelectorEditor.add_dialog.warning");
							}
						}
					});
			
			if (input_dialog.open() == InputDialog.OK)
			{
				// The text passed the same parse in the validator, so this parse runs on input
				// already accepted.
				UserLevel new_level = UserLevel.parse(input_dialog.getValue());
				// Adding a level always switches to manual mode, copying the shown levels first if
				// another mode was active.
				convertToManualList().add(new_level);
				updateFields();
			}
		}
	}

	/**
	 * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
	 */
	public void focusGained(FocusEvent ev)
	{
		// Entering any interval field rebuilds the incremental selector from all four fields and
		// selects the interval radio button, even if another mode was chosen before.
		if (readIncrementalSelector())
			updateFields();
	}

	/**
	 * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
	 */
	public void focusLost(FocusEvent ev)
	{
		// Leaving a field applies the value just typed. An empty field fails to parse, which keeps
		// the old selector and reports that saving is not allowed.
		if (readIncrementalSelector())
			updateFields();
	}
	
	public void addOkToSaveListener(OkToSaveListener new_listener)
	{
		// Targets added here get the saveStateChanged calls made through _listener from this point
		// on.
		_listener_manger.addTarget(new_listener);
	}

	public void removeOkToSaveListener(OkToSaveListener old_listener)
	{
		_listener_manger.removeTarget(old_listener);
	}
	
	private MethodDispatcher _listener_manger = new MethodDispatcher(OkToSaveListener.class);
	/**
	 * The editor calls _listener directly, and the dispatcher created from the same interface is
	 * where targets are added and removed. As field initializers, both are set before the
	 * constructor body runs.
	 */
	protected OkToSaveListener _listener = (OkToSaveListener) MethodDispatcher.getImplementation(_listener_manger);
	
	private LoadtestResult _result;
	
	/**
	 * Null means automatic mode; otherwise the instance type picks the mode that updateFields
	 * shows.
	 */
	private UserLevelSelector _selector;
	private Button _automatic_button;
	private Button _interval_button;
	private Button _manual_button;
	/**
	 * The levels from the last rebuild, in the same order as the rows of _level_list. The remove
	 * button's indices and convertToManualList both depend on that order.
	 */
	private java.util.List<UserLevel> _levels;
	private List _level_list;
	
	private ImageButton _add_button;
	private ImageButton _remove_button;
	
	private ValidatedText _interval_start_users;
	private ValidatedText _interval_users;
	private ValidatedText _interval_range_users;
	private ValidatedText _interval_end_users;
	
	private Button _save_settings_button;
}
