/*
 * Shows a modal dialog that collects replay parameters: the selected root testcase or every
 * testcase in the repository, optional scheduled execution, network speed and think time. The
 * constructor takes the testcase and repository from the selection. createDialogArea builds the
 * widgets and restores the scope and schedule choices from the plugin's dialog settings. okPressed
 * copies widget state into plain fields, optionally stores speed and think time as defaults, and
 * persists the scope and schedule choices. Callers read the results through the getters after the
 * dialog closes, checking isAccepted first.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTestcaseSelection;
import com.dalvinia.plugin.wpicore.viewers.NetworkSpeedCombo;
import com.dalvinia.plugin.wpicore.widgets.TTGChooser;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Display dialog box prompting user for parameters to start trace execution.  The following
 * choices are allowed:
 * 
 * execute scenario directly; execute scheduled session
 * single testcase only; all repository testcases
 * network speed and think time, optionally saved as defaults
 *
 */
public class StartReplayDialog extends TitleAreaDialog {

	/**
	 * Create dialog to start trace execution.
	 * @param parent_shell parent UI object
	 * @param selection current UI state
	 */
	public StartReplayDialog(Shell parent_shell, ISelection selection) {
		super(parent_shell);
		
		// Only an iTestcaseSelection supplies both a root testcase and a repository. Any other
		// selection, including null, fails the instanceof test and is rejected here rather than
		// failing later when the labels are built.
		if ( selection instanceof iTestcaseSelection ) {
			iTestcaseSelection tcs = (iTestcaseSelection) selection;
			_testcase = tcs.getRootTestcase();
			_repository = tcs.getRepository();
		} else {
			throw new IllegalArgumentException("selection parameter must implement iTestcaseSelection");
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		// The title area is built by super.createContents, so setTitle and setMessage must come
		// after this call.
		Control contents = super.createContents(parent);
		
		setTitle(TextFactory.getText("StartReplayDialog.title"));
		setMessage(TextFactory.getText("StartReplayDialog.prompt"),IMessageProvider.INFORMATION);
		
		return contents;
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite)super.createDialogArea(parent);
		
		Composite upper_control_comp = new Composite(comp,SWT.NONE);
		// There are three columns per row: a label, a selector and a save-as-default checkbox. The
		// testcase group and the schedule checkbox span all three columns.
		GridLayout gl = new GridLayout(3,false);
		gl.marginTop = 10;
		gl.marginLeft = 10;
		upper_control_comp.setLayout(gl);
		
		Group if_testcases_enabled_comp = new Group(upper_control_comp,SWT.NONE);
		if_testcases_enabled_comp.setLayout(new GridLayout());
		if_testcases_enabled_comp.setText(TextFactory.getText("StartReplayDialog.prompt.testcases"));
		
		GridData gd = new GridData(GridData.FILL,GridData.FILL,false,false);
		gd.horizontalSpan = 3;
		
		if_testcases_enabled_comp.setLayoutData(gd);
		
		// Both radio buttons share the group as their parent, so SWT keeps them mutually
		// exclusive.
		_one_testcase_button = new Button(if_testcases_enabled_comp,SWT.RADIO);
		_one_testcase_button.setText(TextFactory.getText("StartReplayDialog.propmt.sel_testcase") +
										" ("+_testcase.getName()+")");
		_one_testcase_button.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false,3,1));
		
		_all_testcases_button = new Button(if_testcases_enabled_comp,SWT.RADIO);
		_all_testcases_button.setText(TextFactory.getText("StartReplayDialog.propmt.all_testcase")+ " ("+_repository.getFilePath()+")");
		_all_testcases_button.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false,3,1));
		
		_schedule_execution_button = new Button(upper_control_comp,SWT.CHECK);
		_schedule_execution_button.setText(TextFactory.getText("StartReplayDialog.prompt.schedule"));
		_schedule_execution_button.setLayoutData(new GridData(GridData.FILL,GridData.FILL,false,false,3,1));
		
		Label _max_users_label = new Label(upper_control_comp,SWT.NONE);
		_max_users_label.setText(TextFactory.getText("StartReplayDialog.prompt.bandwidth"));
		
		_bandwidth_settings = new NetworkSpeedCombo(upper_control_comp);
		// The combo starts at the stored replay default. The think-time chooser gets no initial
		// selection in this method.
		_bandwidth_settings.setSelection(NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting());
		_remember_bandwidth = new Button(upper_control_comp,SWT.CHECK);
		_remember_bandwidth.setText(TextFactory.getText("Save_as_default"));
		
		Label ttg_label = new Label(upper_control_comp,SWT.NONE);
		ttg_label.setText(TextFactory.getText("Think_time:"));
		_ttg_chooser = new TTGChooser(upper_control_comp);
		_remember_ttg = new Button(upper_control_comp, SWT.CHECK);
		_remember_ttg.setText(TextFactory.getText("Save_as_default"));
		_remember_ttg.setLayoutData(new GridData(GridData.END, GridData.FILL, false, false));
		
		// This must run after every button exists, because it sets their selection state.
		setFieldSettings();
		
		return comp;
	}
	
	private void setFieldSettings() {
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		_all_testcases_button.setSelection(settings.getBoolean(SETTING_ALLCASES));
		// The single-testcase radio gets the negated value, so exactly one radio is selected. With
		// no stored value, getBoolean returns false, so the dialog opens on the single testcase.
		_one_testcase_button.setSelection(settings.getBoolean(SETTING_ALLCASES) == false);
		_schedule_execution_button.setSelection(settings.getBoolean(SETTING_SCHEDULED));
	}

	/**
	 * Only the scope and schedule choices go into dialog settings. Speed and think time become
	 * defaults only through their own checkboxes in okPressed.
	 */
	private void saveFieldSettings() {
		IDialogSettings settings = WpiCore.getDefault().getSettings(SETTINGS);
		settings.put(SETTING_ALLCASES,_all_testcases_button.getSelection());
		settings.put(SETTING_SCHEDULED,_schedule_execution_button.getSelection());
	}

	@Override
	protected void okPressed() {
		_accepted = true;
		
		// The widgets are read before super.okPressed, which closes the dialog and disposes them.
		// After that, the getters see only these copied fields.
		_selected_network_speed = _bandwidth_settings.getSelection();
		// Ticking save-as-default changes the global replay default as well as this replay's
		// value.
		if (_remember_bandwidth.getSelection()) {
			NetworkSpeedSettingManager.getInstance().setDefaultReplaySetting(_selected_network_speed);
		}
		_selected_ttg = _ttg_chooser.getSelection();
		if (_remember_ttg.getSelection()) {
			ThinkTimeGenerator.setDefault(_selected_ttg);
		}
		
		_all_testcases = _all_testcases_button.getSelection();
		_schedule_execution = _schedule_execution_button.getSelection();

		saveFieldSettings();
		super.okPressed();
	}
	
	/**
	 * Check if replay was accepted
	 * @return true==user did not cancel; false==otherwise
	 */
	public boolean isAccepted() {
		return(_accepted);
	}
	
	public NetworkSpeedSetting getSelectedNetworkSpeed() {
		return _selected_network_speed;
	}
	
	public ThinkTimeGenerator getSelectedTTG() {
		return _selected_ttg;
	}
	
    /**
     * Check if we are replaying all testcases
     * @return true allowed; false ignore
     */
	public boolean isAllTestcases() {
		return(_all_testcases);
	}
	
	/**
	 * Check whether datasets should be exhausted; this dialog never enables it
	 * @return always false
	 */
	public boolean isExhaustDatasets() {
		return(false);
	}
	
	/**
	 * Check if this replay should be scheduled externally through the scheduler
	 * @return true==scheduled; false==otherwise
	 */
	public boolean isScheduleExecution() {
		return(_schedule_execution);
	}
	
	/**
	 * Get the current repository targeted for this replay
	 * @return repository object
	 */
	public Repository getRepository() {
		return(_repository);
	}
	
	/**
	 * Get the testcase to replay.  if all testcases is true, this is null
	 * @return testcase to replay
	 */
	public HTTPTestCase getTestcase() {
		// When all testcases is chosen, this returns null even though _testcase is set, so callers
		// use getRepository to find the testcases.
		if ( _all_testcases ) {
			return(null);
		} else {
			return(_testcase);
		}
	}

	/**
	 * This stays false on cancel. In that case _selected_network_speed and _selected_ttg stay null
	 * and both booleans stay false.
	 */
	private boolean _accepted = false;
	private boolean _all_testcases;
	private boolean _schedule_execution;
	private NetworkSpeedSetting _selected_network_speed;
	private ThinkTimeGenerator _selected_ttg;
	
	private HTTPTestCase _testcase;
	private Repository _repository;
	
	/**
	 * This is read once when the class loads.
	 */
	public static boolean _debug_progress = DebugProperties.getDebugState("StartReplayDialog.progress");
	
	public static final String SETTINGS = "dialog.StartReplayDialog";
	public static final String SETTING_SCHEDULED = "scheduled";
	public static final String SETTING_EXHAUST = "exhaust";
	public static final String SETTING_ALLCASES = "allcases";
	private Button _one_testcase_button;
	private Button _all_testcases_button;
	private Button _schedule_execution_button;
	private NetworkSpeedCombo _bandwidth_settings;
	private Button _remember_bandwidth;
	private TTGChooser _ttg_chooser;
	private Button _remember_ttg;

}
