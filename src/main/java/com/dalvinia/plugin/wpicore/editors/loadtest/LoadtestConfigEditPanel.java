/*
 * Builds the editor panel for a load test configuration: duration, virtual user, data collection
 * and test case sub-panels around a run button. It keeps the button's enabled state, and the
 * warning shown in the test case table, in step with validation. Sub-panels report edits through
 * handleEvent, which recalculates the user panel and calls refreshValidation. That call combines
 * quick field checks, the profile's own validate code and the finished result of a background
 * replay validation run on a shared single-thread executor. setProfile must run before validation
 * yields anything but an empty warning. The dispose listener unregisters the panel from the app
 * state, engine, server monitor and current repository.
 */
package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.jface.ContextHelpContainer;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateListener;
import com.dalvinia.plugin.wpicore.AppStateMonitor;
import com.dalvinia.plugin.wpicore.playback.StartLoadTestAction;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.swt.BorderLayout;
import com.dalvinia.swt.WPImageCache;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

public class LoadtestConfigEditPanel extends Composite implements
		EditPanelUser, SelectionListener, AppStateListener,
		EngineActivationListener, RepositoryListener {

	/**
	 * Cast to LoadtestConfigEditor in several places, so the editor passed in must be of that type
	 * or a ClassCastException follows.
	 */
	private EditorPart _editor;
	private LoadProfile _profile;
	private Repository _repository;
	private TestDurationEditPanel _duration_panel;
	private VirtualUsersEditPanel _vu_panel;
	private DataCollectionModifier _data_collection;
	private ProfileEditPanel _testcases_panel;
	private ToolItem _run_button;

	/**
	 * The grid has three columns; the user panel and the toolbar each span two rows, so the
	 * duration panel and the data collection control stack in the first column.
	 */
	public LoadtestConfigEditPanel(Composite parent, int style,
			LoadProfile profile, Repository repository, EditorPart editor) {

		super(parent, style);
		_editor = editor;
		_profile = profile;
		_repository = repository;


		setLayout(new BorderLayout());
		Composite controls = new Composite(this, SWT.NONE);

		controls.setLayoutData(BorderLayout.NORTH);
		// FIXME BORDERLAYOUT maybe a columnlayout is better
		controls.setLayout(new GridLayout(3, false));

		// The duration panel is created before _vu_panel is assigned, which is why handleEvent
		// checks _vu_panel for null.
		_duration_panel = new TestDurationEditPanel(controls, this);
		_duration_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,
				1));

		_vu_panel = new VirtualUsersEditPanel(controls, this);
		_vu_panel.setLayoutData(new GridData(GridData.BEGINNING, GridData.CENTER, false, false, 1, 2));

		// toolbar for run button
		ToolBar bar = new ToolBar(controls, SWT.FLAT);
		// FIXME BORDERLAYOUT maybe fill both
		bar.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, false, 1, 2));
		_run_button = new ToolItem(bar, SWT.PUSH);
		_run_button.setText(TextFactory.getText("Start"));
		_run_button.addSelectionListener(this);
		_run_button.setToolTipText(TextFactory
				.getText("LoadtestConfigEditPanel.run_tooltip"));
		_run_button.setImage(WPImageCache.getInstance().getImage(
				"run_loadtest-large.gif"));
		_run_button.setDisabledImage(WPImageCache.getInstance().getImage(
				"run_loadtest-large-disabled.gif"));

		_data_collection = new DataCollectionModifier(controls);
		_data_collection.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1,
				1));

		// The test case panel fills the centre of the border layout and also shows the current
		// validation warning.
		_testcases_panel = new ProfileEditPanel(this, this);
		_testcases_panel.setLayoutData(BorderLayout.CENTER);

		// Listen if the application status changed
		AppStateMonitor monitor = AppStateMonitor.getInstance();
		monitor.addAppStateListener(this);
		// Enable run button for idle state
		if (monitor.getState().equals(AppState.IDLE)) {
			_run_button.setEnabled(((LoadtestConfigEditor) _editor)
					.isModifiable());
		} else {
			_run_button.setEnabled(false);
		}

		EngineConfigurationManager.INSTANCE.addListener(this);
		// Only server monitor state changes matter here; they trigger an asynchronous revalidation
		// because server monitors take part in the profile's validation.
		ServerMonitorConfigurationListener server_listener = new ServerMonitorConfigurationListener()
		{
			public void configurationAdded(ServerMonitorConfiguration configuration) {}
			public void configurationStateChanged(ServerMonitorConfiguration configuration) {
				asyncValidateSettings();
			}
			public void configurationRemoved(ServerMonitorConfiguration configuration)  {}
		};
		ServerMonitorConfigurationManager.INSTANCE.addListener(server_listener);
		// The repository listener is added in setProfile, so only the repository held at dispose
		// time is unregistered here.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				Repository activeRepository = getRepository();
				if (activeRepository != null) {
					activeRepository.removeRepositoryListener(LoadtestConfigEditPanel.this);
				}
				EngineConfigurationManager.INSTANCE.removeListener(LoadtestConfigEditPanel.this);
				ServerMonitorConfigurationManager.INSTANCE.removeListener(server_listener);
				AppStateMonitor.getInstance().removeAppStateListener(LoadtestConfigEditPanel.this);
			}
		});
	}

	public ToolItem getRunButton() {
		return _run_button;
	}

	public LoadProfile getLoadProfile() {
		return _profile;
	}

	public com.dalvinia.repository.Repository getRepository() {
		return _repository;
	}

	@Override
	public void handleEvent(String panelName, int eventType) {
		if (panelName.equals("TestDurationEditPanel")) {

			if (_vu_panel == null) {
				return;
			}
			
			switch (eventType) {
			// When basic validation fails, the user figures are not recalculated and the method
			// returns before the final refresh.
			case 0:
			case 1:
                if (!refreshValidation(true)) { return; }
                _vu_panel.recalculate();
				break;
			// Type 4 recalculates and redraws the table without checking first, then continues to
			// the final refreshValidation below.
			case 4:
				_vu_panel.recalculate();
				_testcases_panel.refreshTable();
				break;
			default:
				Debug.log
						.out("LoadtestConfigEditPanel.handleEvent() - invalid type for TestDurationEditPanel: "
								+ eventType);
				return;
			}

			
            
            
		}
		//
		// Changes made on vu editing
		//
		if (panelName.equals("VirtualUsersEditPanel")) {
			switch (eventType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
                // revalidate drops the previous background result before refreshing, so a stale
                // replay failure cannot hide the effect of a user count change.
                if (!revalidate()) { return; }
                _vu_panel.recalculate();
                break;
			default:
				Debug.log
						.out("LoadtestConfigEditPanel.handleEvent() - unhandled VirtualUsersEditPanel item: "
								+ eventType);
				return;
			}
		} else if (panelName.equals("ProfileEditPanel")) {

			switch (eventType) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 7:
				break;

			// Type 6 starts a fresh background replay validation; the other listed types only fall
			// through to the shared refresh below.
			case 6:
                _lazy_validator.scheduleValidation(true);
				break;

			default:
				Debug.log
						.out("LoadtestConfigEditPanel.handleEvent() - unhandled ProfileEditPanel item: "
								+ eventType);
				return;
			}
            if (!refreshValidation(true)) { return; }
            _vu_panel.recalculate();				
			
		}
		// Events from the duration panel match neither branch above, so they reach this refresh
		// too.
		refreshValidation(true);
	}

	/**
	 * Installs a new profile and repository, pushes them into every sub-panel, then validates. The
	 * editor is marked changed even when validation fails.
	 */
	public void setProfile(LoadProfile profile, Repository repository) {
		if (_debug_progress) {
			Debug.log.out("LoadtestConfigEditPanel.setProfile()");
		}


		_profile = profile;
		_repository = repository;
		// Registering here lets itemAdded and itemRemoved rebuild the test case table when the
		// repository changes.
		_repository.addRepositoryListener(this);
		_duration_panel.setProfile(_profile, _repository);
		_testcases_panel.setProfile(profile, _repository);
		_vu_panel.setProfile(profile, _repository);
		_data_collection.setProfile(_profile);
		// Must be set before validateSettings, which otherwise returns an empty warning.
		initialized = true;
		
		// May open a blocking dialog that clears redirect hosts and calls setProfile again.
		noticeLegacyLoadProfiles();
		// Only when the basic field checks pass are the user figures recalculated and the full
		// validation shown.
		StatusMessage result = validateSettings();
		if (result == null) {
			_vu_panel.recalculate();
			refreshValidation(true);
		}

		((LoadtestConfigEditor) _editor).changed();
	}

    public Duration getTestDuration() {
        return _duration_panel.getTestDuration();
    }

	/**
	 * Called from listener callbacks; the refresh is posted to the display thread and is skipped
	 * once the test case panel is disposed.
	 */
	public void asyncValidateSettings() {
		if (_debug_progress) {
			Debug.log.out("LoadtestConfigEditPanel.asyncValidateSettings() - "+ EngineConfigurationManager.INSTANCE.getNumberEnabledEngines());
		}

		AsyncUpdater.asyncIfNotDisposed(_testcases_panel, new Runnable() {
			public void run() {
                refreshValidation(true);
			}
		});

	}
    
	// does initial check if there are any obvious issues with the settings for this profile
	// stops user from testing if those don't validate
	private StatusMessage validateSettings() {
        if (_debug_progress) {
            Debug.log.out("LoadtestConfigEditPanel.validateSettings()");
        }

		// An empty warning, rather than null, keeps the run button disabled until setProfile has
		// run.
		if (!initialized || _vu_panel == null) {
			return StatusMessage.createWarning(""); // create empty invalid message
		}
		
		// Duration is taken from the duration panel's configuration as estimated for this profile,
		// so a zero or negative estimate blocks the run.
		Duration dur = _duration_panel.getConfiguration().getEstimatedDuration(_profile);
		if (dur.value <= 0) {
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.invalid_duration"));
		}

		if (_vu_panel.getNumUsersText().equals("")
				|| _vu_panel.getNumUsers() < 1) {
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.invalid_num_users"));
		}

		if (_vu_panel.getIncreaseActive()) {
			if (_vu_panel.getNumIncUsersText().equals("")
					|| _vu_panel.getNumIncrementUsers() < 1) {
				return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.invalid_inc_users"));
			}

			if (_vu_panel.getIncrementPeriod() < 1) {
				return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.invalid_inc_period"));
			}

			// The period between increments must be at least as long as one increment, for example
			// period 60 and duration 30 passes, period 20 and duration 30 fails.
			if (_vu_panel.getIncrementPeriod() < _vu_panel
					.getIncrementDuration()) {
				return StatusMessage
						.createWarning(TextFactory
								.getText("LoadtestConfigEditPanel.inc_period_shorter_than_duration"));
			}
		}

		// Both an empty text and a parsed value below 1 give the same user limit message.
		if (_vu_panel.getLimitActive()) {
			if (_vu_panel.getUserLimitText().equals("")) {
				return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.invalid_user_limit"));
			}

			if (_vu_panel.getUserLimit() < 1) {
				return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.invalid_user_limit"));

			}

			// user limit can exceed user count here
			// it might be incremented
		}

		return null;
	}

// hostnames on load profile entries redirect the hostname in the target url of a request to a
// different host; returns null if no entry has such a redirect.
	private String getLegacyHostnames() {
		// Collects one localized line per entry with a non-blank redirect host and joins the lines
		// with newlines; for example two such entries give "line1\nline2", and none gives null.
		if (_profile == null) {
			return null;
		}
		String result = "";
		boolean first = true;
		for(LoadProfileEntry entry : (List<LoadProfileEntry>) (List) _profile.getEntries())
		{
			if (entry.getRedirectHost() != null && entry.getRedirectHost().trim().length() > 0) {
				if (!first) {
					result += "\n";
				}
				first =false;
				result += TextFactory.getText("LoadtestConfigEditPanel.legacy_host_redirect", new Object[] {entry.getName(), entry.getRedirectHost()});
			}
		}
		if (result.length() == 0) {
			return null;
		}
		return result;
		
	}
	public boolean hasLegacyHostnameRedirect() {
		return getLegacyHostnames() != null;
	}
	/**
	 * Returns whether redirects still exist after the dialog closes, since the dialog can remove
	 * them; widgetSelected uses this to refuse a run.
	 */
	private boolean noticeLegacyLoadProfiles() {
		String legacy_profiles = getLegacyHostnames();
		
		if (legacy_profiles != null) {
			new LegacyLoadProfileWarning(this.getShell(), legacy_profiles).open();
		}
		return hasLegacyHostnameRedirect();
	}
	
/**
 * Modal error dialog listing the host redirects, with an optional checkbox to delete them and a
 * single OK button.
 */
private class LegacyLoadProfileWarning extends IconAndMessageDialog {
		
		private Button _delete_host_redirects;
		
		LegacyLoadProfileWarning(Shell parent, String hostnames) {
			super(parent);
			this.message = TextFactory.getText("LoadtestConfigEditPanel.Legacy_host_redirect_warning", new Object[] {hostnames});
		}
		protected Image getImage() {
			return getErrorImage();
		}

		/**
		 * Two columns: the message area fills the first row, and the empty dummy label pushes the
		 * checkbox into the second column under the message.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite comp1 = new Composite(parent, SWT.NULL);
			comp1.setLayout(new GridLayout(2, false));
			super.createMessageArea(comp1);
			
			Label seperator = new Label(comp1, SWT.NONE);
			seperator.setLayoutData(new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false, 3, 1));
			
			Label dummy = new Label(comp1, SWT.NONE);
			
			_delete_host_redirects = new Button(new ContextHelpContainer(comp1, "com.dalvinia.analyzer.help.load_profile_legacy_features"), SWT.CHECK);
			_delete_host_redirects.setText(TextFactory.getText("LoadtestConfigEditPanel.Delete_from_load_configuration"));
			
			return comp1;
		}
		@Override
		public void okPressed() {
			// The checkbox exists only once the dialog area is built; when ticked, every entry's
			// redirect host is cleared and the profile is reapplied so the panels and validation
			// see the change.
			if (_delete_host_redirects != null && _delete_host_redirects.getSelection()) {
				for(LoadProfileEntry entry : (List<LoadProfileEntry>) (List) _profile.getEntries()) {
					entry.setRedirectHost(null);
				}
				setProfile(_profile,_repository);
			}
			super.okPressed();
		}

		/**
		 * Only an OK button is created, so closing the dialog never cancels.
		 */
		public void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
					true);
		}
	}
	/**
	 * Cancels any running background validation and forgets its result before the full validation,
	 * so the next result reflects current settings.
	 */
	public boolean revalidate() {
		_lazy_validator.clearLastValidationResult();
		return refreshValidation(true);
	}
	
	/**
	 * Runs the field checks first and the profile checks only if those pass. A finished background
	 * result replaces anything that is not already a warning. With warn, the stored message is
	 * reset so the new result always reaches the table and run button. The return value tells
	 * whether a test may start: true for null, otherwise whatever enableTestStartButton reports.
	 */
	boolean refreshValidation(boolean warn) {
		StatusMessage result = validateSettings();
		if (result == null) {
		    result = revalidateProfile(warn);
		}
		// The background result is read right after revalidateProfile has scheduled a new task, so
		// it is usually still running and returns null here; its failure then arrives later
		// through updateWarningStatus.
		if (result == null || !result.isWarning()) {
			StatusMessage result2 = _lazy_validator.getLastValidationResult();
			if (result2 != null) {
				result = result2;
			}
		}
        if (warn) {
        	_current_status_message = null;
        	updateWarningStatus(result);
        }
        
        return result == null || result.enableTestStartButton();
	}
	
	/**
	 * Shows a message in the test case table and sets the run button from it, unless the message
	 * already shown is a warning; refreshValidation clears the stored message first so its own
	 * result is always applied.
	 */
	void updateWarningStatus(StatusMessage message) {
		if (_current_status_message != null && _current_status_message.isWarning()) {
			// the validation warning is more important
			return;
		}
		_testcases_panel.setWarning(message);
        _run_button.setEnabled(message == null || message.enableTestStartButton());
        _current_status_message = message;
	}
	/**
	 * Last message passed to updateWarningStatus, used to keep a shown warning from being replaced
	 * by a later info message from the background task.
	 */
	private StatusMessage _current_status_message = null;

	// re-validates load profile, returns a status message or null
	private StatusMessage revalidateProfile(boolean warn) {
		if (_debug_progress) {
			Debug.log.out("LoadtestConfigEditPanel.revalidate()");
		}
		// With no profile there is nothing to check, and no background validation is scheduled.
		if (_profile == null) {
			return null;
		}

		// Each call restarts the background replay validation, cancelling any task still running.
		_lazy_validator.scheduleValidation(warn);
		
		// Maps the profile's validation code to a message; codes not listed fall to the empty
		// warning at the end, and -2 yields no message at all.
		switch (_profile.validate()) {
		// For code 0 the message depends on whether the professional mode is licensed: an info
		// message if it is, a bypassable warning if not; both note when client certificates are
		// enabled.
		case 0:
			String cc_message = "";
			ClientCertificateManager ccm = ClientCertificateManager.getInstance();
			if (ccm.playbackStyleIncludesDynamicContent()) {
				cc_message = " "+TextFactory.getText("LoadtestConfigEditPanel.client_certificates_are_enabled");
			}
			
			if (ApplicationMode.getInstance().getLicensedModes().contains(ApplicationMode.Mode.PROFESSIONAL)) {
			    return StatusMessage.createInfo(TextFactory.getText("LoadtestConfigEditPanel.valid_for_pro")+cc_message, "ProIcon-25x16.png");
			} else {
				return StatusMessage.createBypassableWarning(TextFactory.getText("LoadtestConfigEditPanel.need_license_for_pro")+ cc_message, "ProIcon-25x16.png");
			}
		// Code -1 is handled the same way for the lite mode, without the certificate note.
		case -1:
		    if (ApplicationMode.getInstance().getLicensedModes().contains(ApplicationMode.Mode.LITE)) {
		    	return StatusMessage.createInfo(TextFactory.getText("LoadtestConfigEditPanel.valid_for_lite"), "LiteIcon-25x16.png");
		    } else {
		    	return StatusMessage.createBypassableWarning(TextFactory
						.getText("LoadtestConfigEditPanel.need_license_for_lite"), "LiteIcon-25x16.png");
		    }

		case 2:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.invalid_duration"));

		case 13:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.duplicated_entry"));

		case 15:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.no_think"));

		case 11:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.memory_limit"));

		case 10:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.speed_setting"));

		case 12:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.no_testcases"));
			
		case 14:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.no_license_installed"));

		case 16:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.insufficient_users"));
			
		case 18:
			return StatusMessage.createWarning(TextFactory.getText("LoadtestConfigEditPanel.users_surpass_repeats"));
		case 9:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.invalid_increment"));
		case 8:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.start_profile_limit"));
		// The message includes the maximum virtual users from PrivilegeManager, read with false;
		// code 20 reads it with true.
		case 5:
			return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.final_user_limit",
								new Object[] { (PrivilegeManager.getInstance()
										.getMaxLoadtestVUs(false)) }));
		case 7:
			return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.start_user_limit"));
		case 6:
			return StatusMessage.createWarning(TextFactory
						.getText("LoadtestConfigEditPanel.start_virt_limit",
								new Object[] { (PrivilegeManager.getInstance()
										.getMaxLoadtestVUs(false)) }));
			
		case 17:
			return StatusMessage.createWarning(TextFactory
					.getText("LoadtestConfigEditPanel.empty_testcase"));

		// The text here comes from the profile's own server monitor limit check instead of a
		// localized key.
		case 19:
			return StatusMessage.createWarning(_profile.checkServerMonitorLimit().getMessage());
			
		case 20:
			String dynamic_playback_limit = TextFactory.getText("LoadtestConfigEditPanel.dynamic_user_limit", new Object[] {PrivilegeManager.getInstance().getMaxLoadtestVUs(true)});
				
			ClientCertificateManager ccmgr = ClientCertificateManager.getInstance();
			if (ccmgr.playbackStyleIncludesDynamicContent()) {
				dynamic_playback_limit += " "+TextFactory.getText("LoadtestConfigEditPanel.client_certificates_are_enabled");
			}
			return StatusMessage.createWarning(dynamic_playback_limit, "ProIcon-25x16.png");
			
		case -2:
			return null;
		}
		// Reached for any code without a case; an empty warning blocks the run without showing
		// text.
		return StatusMessage.createWarning("");
	}

	/**
	 * Refuses to run when there is no profile, the profile has no entries, or the editor is not
	 * modifiable; otherwise the result is that of refreshValidation.
	 */
	public boolean okToRunTest(boolean warn) {
	    if (_debug_progress) {
	        Debug.log.out("LoadtestConfigEditPanel.okToRunTest("+warn+")");
	    }

		if (_profile == null || _profile.getEntries() == null
				|| _profile.getEntries().size() <= 0
				|| !((LoadtestConfigEditor) _editor).isModifiable()) { return false; }
		
		return refreshValidation(warn);
	}

	public void rebuildTestcases() {
		updateProfilePanel();
	}
	
	/**
	 * Rebuilds the test case table on the display thread and waits for it; does nothing before a
	 * repository is set or after the table is disposed.
	 */
	private void updateProfilePanel() {
		if (_debug_progress) {
			Debug.log.out("LoadtestConfigEditPanel.updateProfilePanel()");
		}
		if ((_repository == null) || (_testcases_panel.isDisposed())) return;
		
		PlatformUI.getWorkbench().getDisplay().syncExec(
				new Runnable() {
					public void run() {
						_testcases_panel.rebuildTestcases();
					}
				}
			);
		
	}

	/**
	 * The run button follows the modifiable flag directly here, without validation; the next
	 * refresh may change it again.
	 */
	public void updateModifyItems(boolean modifiable) {

		if (_debug_progress) {
			Debug.log.out("LoadtestConfigEditPanel.updateModifyItems()");
		}
		_duration_panel.updateModifyItems(modifiable);
		_vu_panel.updateModifyItems(modifiable);
		_testcases_panel.updateModifyItems(modifiable);
		_run_button.setEnabled(modifiable);
		
	}

	public boolean isModifiable() {
		return ((LoadtestConfigEditor) _editor).isModifiable();
	}

	/**
	 * Set by setProfile; validateSettings relies on it.
	 */
	boolean initialized = false;

	public void widgetDefaultSelected(SelectionEvent event) {
	}

	/**
	 * A run button click checks, in order, for remaining host redirects and for valid settings,
	 * then starts the load test asynchronously on the display thread, so the click handler returns
	 * first.
	 */
	public void widgetSelected(SelectionEvent event) {
		// react on run button click
		if (event.widget == _run_button) {
			if (noticeLegacyLoadProfiles()) {
				return;
			}
			if (!okToRunTest(true)) {
				return;
			}
			
			_editor.getSite().getShell().getDisplay()
					.asyncExec(new Runnable() {
						public void run() {
							StartLoadTestAction playbackAction = new StartLoadTestAction();
							playbackAction.init(_editor.getEditorSite()
									.getWorkbenchWindow());
							playbackAction.run(_profile, _repository);
						}
					});

		}
	}

	/*********************
	 * RepositoryListener
	 */
	public void itemAdded(Repository repository, Object item) {
		// Repository changes can add or remove test cases, so the table is rebuilt.
		updateProfilePanel();

	}

	public void itemRemoved(Repository repository, Object item) {
		updateProfilePanel();

	}

	// Listener to check if the application became idle or busy
	public void applicationStateChanged(AppState state) {
		// The run button is enabled only when the application is idle and the editor is
		// modifiable; any other state disables it. The change goes through AsyncUpdater.
		switch (state) {
		case IDLE:
			AsyncUpdater.getInstance().updateToolItem(_run_button,((LoadtestConfigEditor) _editor).isModifiable());
			break;

		default:
			AsyncUpdater.getInstance().updateToolItem(_run_button,false);
			break;
		}
	}
	
	public void engineConfigurationAdded(
			EngineConfiguration configuration) {
	}
	public void engineForcablyDisabled(EngineConfiguration configuration,
			EngineMetricSetDefinition definitions, Exception reason) {
	}
	public void engineConfigurationRemoved(
			EngineConfiguration configuration) {
	}
	public void engineAutoActivationFailed(EngineConfiguration configuration, Exception ex) {
	}
	public void engineConfigurationStateChanged(
			CloudEngineConfiguration configuration) {
	}
	public void engineConfigurationStateChangeFailed(
			CloudEngineConfiguration configuration, Exception reason) {
	}
	/**
	 * Of the engine events, only activation changes trigger revalidation.
	 */
	public void engineActivationStateChanged(
			EngineConfiguration configuration) {
		asyncValidateSettings();
	}
	
	/**
	 * Holds at most one background replay validation task for this panel; scheduling a new one
	 * cancels the old one.
	 */
	class LazyValidator {
		private Future<StatusMessage> _background_validation_task;

		/**
		 * Does not block: returns the result only when the task has finished, and null while it is
		 * running, after cancellation or when it threw.
		 */
		public StatusMessage getLastValidationResult() {
			if (_background_validation_task == null) {
				return null;
			}
			if (_background_validation_task.isDone()) {
				try {
					return _background_validation_task.get();
				} catch (Exception e) {
					Debug.log.out("LoadtestConfigEditPanel$LazyValidator - error accessing validation result", e);
					return null;
				}
			} else {
				return null;
			}
		}
		
		/**
		 * Prefers a detailed preflight error, shown as a bypassable warning with its help file;
		 * otherwise it falls back to a plain warning with the exception's localized message.
		 */
		public StatusMessage getMessageForValidationResult(Exception e) {
			if (e == null) {
				return null;
			}
			DetailedError detailed_error = DetailedErrorFactory.createDetailedTestPreflightError(e);
			if (detailed_error != null) {
				return StatusMessage.createBypassableWarningWithHelp(detailed_error.getLongDescription(), null, detailed_error.getHelpFile());
			}
			return StatusMessage.createWarning(e.getLocalizedMessage(),null);
		}
		
		public void clearLastValidationResult() {
			if (_background_validation_task != null) {
				_background_validation_task.cancel(true);
				_background_validation_task = null;
			}
		}
		
		/**
		 * Copies the current profile and repository so the task validates the pair seen at
		 * scheduling time, even if setProfile runs meanwhile.
		 */
		public void scheduleValidation(boolean warn) {
			clearLastValidationResult();

			final LoadProfile profile = _profile;
			final Repository repo = _repository;
			if (profile == null || repo == null) {
				return;
			}
			_background_validation_task = VALIDATION_SERVICE.submit(new Callable<StatusMessage>() {

				public StatusMessage call() throws Exception {
					try {
						// A normal return means the replay validation passed and yields a null
						// message.
						TestcasePreparation.validateForLoadTest(repo, profile);
						return null;
					} catch (ReplayValidationFailure e) {
						final StatusMessage message = getMessageForValidationResult(e);
						// Failures are pushed to the display thread right away, because
						// refreshValidation usually reads the result before the task finishes.
						if (warn) {
							AsyncUpdater.asyncIfNotDisposed(LoadtestConfigEditPanel.this, new Runnable() {
								public void run() {
									updateWarningStatus(message);
								}
							});
						}
						return message;
					}
				}});
		}
		
	}

	public static boolean _debug_progress = DebugProperties
			.getDebugState("LoadtestConfigEditPanel.progress");

	/**
	 * Thread pool with no core threads, at most one worker and an unbounded queue: validations run
	 * one at a time in submission order, and the idle thread ends after one minute.
	 */
	static final ExecutorService VALIDATION_SERVICE;
	
	static {
		SimpleThreadFactory thread_factory = new SimpleThreadFactory();
		thread_factory.setThreadGroup(ThreadUtils.getWpiUtilsGroup());
		// Daemon threads with low priority, so validation work does not keep the JVM alive.
		thread_factory.setDaemon(Boolean.TRUE);
		thread_factory.setPriority(2);
		thread_factory.setThreadNamePrefix("Load Profile Validator ");
		VALIDATION_SERVICE = new ThreadPoolExecutor(0, 1, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), thread_factory);
	}
	
	/**
	 * Field initializers run before the constructor body, so the validator exists before any
	 * sub-panel can fire an event.
	 */
	private final LazyValidator _lazy_validator = new LazyValidator();
}
