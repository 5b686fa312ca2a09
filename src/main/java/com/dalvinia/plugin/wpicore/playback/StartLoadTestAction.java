/*
 * A toolbar action with a dropdown that starts a load test on the selected load profile at once or
 * schedules it for later. run(IAction) checks the app state, the selection type and each testcase.
 * run(LoadProfile, Repository) then validates and executes a StartLoadTestCommand and registers
 * the failure listeners. When the app state enters load testing, the action listens to the test's
 * summary metric set. It shows an out-of-data error once and stops the test on the first fatal
 * error. When the state leaves load testing, it detaches, autosaves the repository if that setting
 * is on, and disposes itself.
 */
package com.dalvinia.plugin.wpicore.playback;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.ServerTestAccessDeniedError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.plugin.wpicore.AppState;
import com.dalvinia.plugin.wpicore.AppStateAction;
import com.dalvinia.plugin.wpicore.dialogs.DetailedErrorDialog;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigStatusManager;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.plugin.wpicore.verification.ReplayStatusCheck;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.swt.async.AsyncRepositorySave;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.SoftwareError;

import java.util.List;
import java.util.ListIterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindowPulldownDelegate2;

public class StartLoadTestAction extends AppStateAction implements
		IWorkbenchWindowPulldownDelegate2, SelectionListener, MetricSetListener {

	public static final String ID = "com.dalvinia.plugin.wpicore.playback.StartLoadTestAction";

	/** 
	 * Called by the start button
	 */
	public void run(IAction action) {
		super.run(action);

		// Double-check that we are ready to loadtest
		AppState state = this.getState();
		// Guards against a start request that arrives after the state has moved away from idle,
		// even if the button was enabled.
		if (! state.equals(AppState.IDLE)) {
			Debug.log.out("StartLoadTestAction.run() - tried to start a load test when not idle.  AppState: " + state);
			return;
		}

		ISelection selection = this.getSelection();
		// Only a LoadProfileSelection carries the repository that the start needs, so other
		// selection types end with the error dialog below.
		if (selection instanceof LoadProfileSelection) {
			LoadProfileSelection lps = (LoadProfileSelection) selection;
			LoadProfile profile = lps.getLoadProfile();
			Repository repository = lps.getRepository();

			if (profile == null) {
				Debug.log.out("StartLoadTestAction.run() - null profile in selection: " + selection);
				MessageDialog.openError(getWindow().getShell(), 
						TextFactory.getText("StartLoadTestAction.no_selection.title"), 
						TextFactory.getText("StartLoadTestAction.no_selection.message"));
				return;
			}

			// Stops at the first entry whose testcase is not valid to replay and starts nothing.
			for (ListIterator e = profile.getEntries().listIterator(); e.hasNext();) {			
				LoadProfileEntry entry = (LoadProfileEntry)e.next();
				
				HTTPTestCase httptc = entry.getTestcase();
				if (! ReplayStatusCheck.validToReplay(httptc, repository)) {
					return;
				}
			}
			
			// Reset the error notifications.  These flags restrict the notifications
			// from being posted.  In order for this test to be meaningful, we need
			// to reset before the new test.
			_vuood_error_notified = false;
			// Only this entry point resets the flags; calling run(LoadProfile, Repository)
			// directly keeps the values from the previous test.
			_fatal_error_notified = false;
			
			run(profile, repository);
		} else {
			Debug.log.out("StartLoadTestAction.run() - StartLoadTest selected, but should not have been enabled due to selection type: " + selection);
			MessageDialog.openError(getWindow().getShell(), 
					TextFactory.getText("StartLoadTestAction.no_selection.title"), 
					TextFactory.getText("StartLoadTestAction.no_selection.message"));
		}
	}
	
	public void run(LoadProfile profile, Repository repository) {
		// Kept for the autosave when load testing ends in applicationStateChanged.
		_repository = repository;
		
		StartLoadTestCommand command = new StartLoadTestCommand(profile, repository, getWindow());
		// A failed validation returns quietly here; nothing is executed or registered.
		if (! command.validate()) {
			return;
		}
		
		try {
			command.execute();
		} catch (ReplayValidationFailure failure) {
			ReplayStatusCheck.handleError(failure);
			return;
		} catch (Exception e) {
			Debug.log.out("StartLoadTestAction.run()", e);
			return;
		}
		
		Shell shell = getWindow().getShell();
		// Listeners are attached only after a successful execute. Each start creates new listener
		// instances tied to the window's shell.
		ControllerErrorListener cel = new ControllerErrorListener(shell);
		LoadtestController.getInstance().addListener(cel);
		
		// Prepare engine-failure warning
		EngineFailureListener.prepareListener(shell);
		ServerAgentFailureListener.prepareListener(shell);
	}


	/**
	 * Check boolean state of test open and application state, and enable if
	 * applicable.
	 */
	public void checkState(AppState state, ISelection selection) {
		// The action can be null, for example before any action is bound, in which case nothing is
		// changed.
		IAction action = this.getAction();
		if (action != null) {
			if (state.equals(AppState.IDLE)) {
				LoadProfile lp = null;
				
				// Besides a LoadProfileSelection, a structured selection holding exactly one
				// LoadProfile also enables the action; two or more selected items disable it.
				if (selection instanceof LoadProfileSelection) {
					LoadProfileSelection lps = (LoadProfileSelection) selection;
					lp = lps.getLoadProfile();
				} else if (selection instanceof StructuredSelection) {
					IStructuredSelection ss = (IStructuredSelection) selection;
					Object[] selected = ss.toArray();
					if ( (selected.length == 1) && (selected[0] instanceof LoadProfile) ) {
						lp = (LoadProfile) selected[0];
					}
				}
				
				if ((lp != null) && LoadtestConfigStatusManager.validToTest(lp)) 
					action.setEnabled(true);
				else 
					action.setEnabled(false);
			} else {
				action.setEnabled(false);
			}
		
			// The inherited read-only flag overrides every enable decision above.
			if (_readOnlyRepo) {
				action.setEnabled(false);
			}
		}
	}
	
	private void scheduleTest() {
		ISelection s = this.getSelection();
		if (s instanceof LoadProfileSelection) {
			LoadProfileSelection lps = (LoadProfileSelection) s;
			LoadProfile profile = lps.getLoadProfile();
			Repository repo = lps.getRepository();
			
			// Minimal check before displaying the dialog for date/time selection.
			try {
				// Runs the preflight check before the date/time dialog opens, so an invalid
				// profile never reaches scheduling.
				TestcasePreparation.preflightForLoadTest(repo, profile);
			} catch (ReplayValidationFailure failure) {
				ReplayStatusCheck.handleError(failure);
				return;
			}

			StartLoadTestCommand command = new StartLoadTestCommand(profile, repo, getWindow());
			// Execution is left to the dialog. This path neither sets _repository nor resets the
			// notification flags, and it registers none of the failure listeners that run does.
			ScheduledCommandDialog dialog = new ScheduledCommandDialog(getWindow().getShell(), command);
			dialog.open();
		} else {
			Debug.log.out("StartLoadTestAction.scheduleTest() - wrong selection type");
		}
	}
	

	// //////////////////////////////////////////////
	// IWorkbenchWindowPulldownDelegate2
	// //////////////////////////////////////////////
	public Menu getMenu(Menu parent) {
		// Returning null gives no submenu in the menu-bar form; only the toolbar dropdown has
		// items.
		return null;
	}

	public Menu getMenu(Control parent) {
		// Built once and cached, so the identity checks in widgetSelected keep matching the same
		// items.
		if (_toolbar_menu != null) return _toolbar_menu;

		_toolbar_menu = new Menu(parent);

		_loadtest_item = new MenuItem(_toolbar_menu, SWT.NONE);
		_loadtest_item.setText(TextFactory.getText("StartLoadTestAction.menu.loadtest"));
		_loadtest_item.addSelectionListener(this);
		
		new MenuItem(_toolbar_menu, SWT.SEPARATOR);
		
		_scheduled_item = new MenuItem(_toolbar_menu, SWT.NONE);
		_scheduled_item.setText(TextFactory.getText("StartLoadTestAction.menu.schedule"));
		_scheduled_item.addSelectionListener(this);

		return _toolbar_menu;
	}
	
	// //////////////////////////////////////////////
	// SelectionListener
	// //////////////////////////////////////////////
	public void widgetDefaultSelected(SelectionEvent e) {
		// Nothing
	}
	
	public void widgetSelected(SelectionEvent e) {
		// Compares against the cached items. run(null) resolves to the one-argument run(IAction),
		// which reads the current selection.
		if (e.getSource() == _scheduled_item) {
			Debug.log.out("StartLoadTestAction.widgetSelected() - start advanced");
			scheduleTest();
		} else if (e.getSource() == _loadtest_item) {
			Debug.log.out("StartLoadTestAction.widgetSelected() - start loadtest");
			run(null);
		}
	}

	//////////////////////////////////////////////
	// MetricSetListener
	//////////////////////////////////////////////

	public void sampleAdded(IMetricSet set, ISample sample) {
		// Not listening to a summary set
		if (_error_list_index == -1) return;
				
		// Check for error statements.
		@SuppressWarnings("unchecked")
		List<com.aldelix.util.Error> error_list = (List<com.aldelix.util.Error>) sample.getMetric(_error_list_index);
		// A null or empty error list means this sample carries nothing to report.
		if ((error_list == null) || (error_list.size() < 1)) return;

		for (com.aldelix.util.Error e: error_list) {
			// At most one out-of-data dialog per test. The flag is set only when a detail was
			// created, so a later error can still be shown if this one yields no detail.
			if ((e instanceof VUOutOfDataError) && !_vuood_error_notified) {
				// Display error to end-user only once
				DetailedError detail = DetailedErrorFactory.createDetailedLoadtestError(e); 
				if (detail != null) {
					_vuood_error_notified = true;
					AsyncUpdater.getInstance().openDialog(new DetailedErrorDialog(getWindow().getShell(), detail));
				}
			} else if (FATAL_ERRORS.isInstanceOfAny(e) && !_fatal_error_notified) {
				// Error is serious enough that we will stop the test
				// First, tell the controller, then display to end-user if this is the first-time.
				LoadtestController.getInstance().endTest();
				DetailedError detail = DetailedErrorFactory.createDetailedLoadtestError(e); 
				if (detail != null) {
					_fatal_error_notified = true;
					DetailedErrorDialog error_dialog = new DetailedErrorDialog(getWindow().getShell(), detail);
					if (e instanceof ServerTestAccessDeniedError) {
						// Access-denied errors get the default text height instead of the dialog's
						// own hint.
						error_dialog.setTextHeightHint(SWT.DEFAULT);
					}
					AsyncUpdater.getInstance().openDialog(error_dialog);
				}
			}
		}
	}

	public void applicationStateChanged(AppState state) {
		super.applicationStateChanged(state);
	
		// The null check keeps a second LOADTESTING notification from registering the listener
		// twice.
		if ((_summary_set == null) && state.equals(AppState.LOADTESTING)) {
			// Listen to the summary set for errors
			LoadtestController ltc = LoadtestController.getInstance();
			LoadtestResult result = ltc.getTestResult();
			TestSummaryMetricDefinition summary_definition = result.getDefinition().getTestSummaryDefinition();
			_summary_set = result.getMetricSetMap().getSet(summary_definition.getSetId());
			if (_summary_set != null) {
				// Adding and removing the listener run under the storage modification lock.
				synchronized (MetricStorageService.getModificationLock()) {
					_summary_set.addMetricSetListener(this);
				}
				// A set id with no matching set leaves the index at -1, so sampleAdded ignores
				// samples.
				_error_list_index = summary_definition.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
			}
		} else if ((_summary_set != null) && !state.equals(AppState.LOADTESTING)) {
			// Remove error checker
			synchronized (MetricStorageService.getModificationLock()) {
				_summary_set.removeMetricSetListener(this);
			}
			// Clearing both fields lets the next load test attach again.
			_summary_set = null;
			_error_list_index = -1;


			// Save the result set
			if ( (_repository != null) 
					&& (SystemProperties.getInstance().getAutoSave()) ) {

				// Autosave needs the stored repository to be a WptRepository, as the cast
				// requires; the save is queued on AsyncUpdater rather than run here.
				AsyncRepositorySave async_save = new AsyncRepositorySave((WptRepository)_repository);
				AsyncUpdater.getInstance().schedule(async_save);
			}
			
			this.dispose();
		}
	}
	
	//////////////////////////////////////////////
	// Instance members
	//////////////////////////////////////////////
	private boolean _vuood_error_notified = false;
	private boolean _fatal_error_notified = false;
	
	private Menu _toolbar_menu;
	private MenuItem _scheduled_item;
	private MenuItem _loadtest_item;
	/**
	 * The value -1 means no summary set is being watched.
	 */
	private int _error_list_index = -1;
	private IMetricSet _summary_set;	
	private Repository _repository;
	
	//////////////////////////////////////////////
	// Static members
	//////////////////////////////////////////////
	/** Errors which warrant stopping a loadtest. */
	private static final ClassSet<com.aldelix.util.Error> FATAL_ERRORS = new ClassSet<com.aldelix.util.Error>();

	static {
		FATAL_ERRORS.add(SoftwareError.class);
		FATAL_ERRORS.add(ServerTestAccessDeniedError.class);
	}
}
