package com.dalvinia.plugin.wpicore.view.engines;

import com.aldelix.io.FileUtilities;
import com.aldelix.trainer.controller.engines.BaseRemoteEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineVersion;
import com.dalvinia.util.Version;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.util.DetailedError;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * This class is used internally by EngineTable to provide
 * access to upgrade selected engines via a GUI action.
 */
class EngineUpgrader extends EngineSelectionHelper {

	/**
	 * @param button button to be updated by this selection listener.
	 * @param table table from which elements will be extracted.
	 */
	EngineUpgrader(Button button, EngineTable table) {
		// The helper updates the button's enabled state through canOperateOnSelection; the
		// selection is read from the table on demand.
		super(button, table);
	}

	/**
	 * Returns the currently selected engines.
	 */
	@SuppressWarnings("rawtypes")
	private Collection<BaseRemoteEngineConfiguration> getSelectedEngines() {
		StructuredSelection sel = getSelection();
		Collection<BaseRemoteEngineConfiguration> result
		 	= new ArrayList<BaseRemoteEngineConfiguration>(sel.size());
		// Every entry is cast without a check, so a non-remote entry throws ClassCastException.
		// canOperateOnSelection rejects the same selections.
		for (Iterator it = sel.iterator(); it.hasNext(); ) {
			BaseRemoteEngineConfiguration e = (BaseRemoteEngineConfiguration) it.next();
			result.add(e);
		}
		return result;
	}
	
	/**
	 * True only if every selected entry is a remote engine with a known version
	 * older than the current engine version.
	 */
	@Override
	public boolean canOperateOnSelection() {
		StructuredSelection sel = getSelection();
		// An empty selection never enables the upgrade.
		if (sel.isEmpty())
			return false;
		
		Version target_version = new Version(SystemProperties.getInstance().getEngineVersion().getFullVersion());
		for (Object entry : sel) {
			if (!(entry instanceof BaseRemoteEngineConfiguration))
				return false;
			Version ev = ((BaseRemoteEngineConfiguration) entry).getVersion();
			// A null version means unknown, and unknown cannot be upgraded. compareTo <= 0 also
			// excludes engines already at or above the current version, e.g. an engine at the
			// current version is not offered.
			if ((ev == null) || (target_version.compareTo(ev) <= 0)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This method checks the selection for any engines that are older than
	 * the minimum upgradeable version, and shows an error dialog listing them.
	 * @param shell
	 * @param engines
	 * @return true if any engine needs a reinstall, false otherwise.
	 */
	private boolean notifyReinstallationRequired(Shell shell, Collection<BaseRemoteEngineConfiguration> engines) {
		Version minUpgradable = new Version(SystemProperties.getInstance().getMinimumUpgradableAgentVersion().getFullVersion());
		StringBuilder sb = new StringBuilder(100);
		int labeled = 0;
		for (BaseRemoteEngineConfiguration e : engines) {
			// Engines at or above the minimum can be upgraded in place and are skipped. Only older
			// ones are listed and counted.
			if (minUpgradable.compareTo(e.getVersion()) <= 0)
				continue;
			
			addBullet(sb, e);
			++labeled;
		}
		// Nothing is below the minimum, so the caller may go on to confirmation.
		if (labeled == 0)
			return false;
		MessageDialog.openError(
				shell, 
				TextFactory.getText("EngineUpgrader.reinstall_required_title"),
				TextFactory.getText("EngineUpgrader.reinstall_required", new Object[] { sb }));
		return true;
	}

	/**
	 * This method presents the user with a <i>very last chance</i> confirmation of
	 * whether or not they really intended to upgrade all of the listed engines.
	 * @param shell
	 * @param engines
	 * @return true on user-confirmed upgrade, false otherwise.
	 */
	private boolean getConfirmation(Shell shell, Collection<BaseRemoteEngineConfiguration> engines) {
		StringBuilder sb = new StringBuilder(100);
		for (BaseRemoteEngineConfiguration e : engines) {
			addBullet(sb, e);
		}
	
		// This returns true only when the user presses OK; closing the dialog counts as refusal.
		return MessageDialog.openConfirm(
				shell, 
				TextFactory.getText("EngineUpgrader.confirm_upgrade_title"), 
				TextFactory.getText(
					"EngineUpgrader.confirm_upgrade", 
					new Object[] { 
							sb.toString(), 
							SystemProperties.getInstance().getEngineVersion().getFullVersion(),
							IDialogConstants.OK_LABEL 
					}));
	}
	private void addBullet(StringBuilder buffer, BaseRemoteEngineConfiguration cfg) {
		buffer.append(_bullet_entry.format(new Object[]{ cfg.getEngineName(), cfg.getVersion() }));
	}
	/**
	 * The pattern is read once per instance; {0} gets the engine name and {1} its version. It is
	 * only used from the UI-thread dialogs above.
	 */
	private final MessageFormat _bullet_entry
		= new MessageFormat(TextFactory.getText("EngineUpgrader.confirm_upgrade_listing"));
	
	//*********************************************************************************
	//    Upgrader logic.  Since this can take some time to run, we'll spawn this off
	//    in a different thread.
	//********************************************************************************* 

	/** Status code used to show error while locating / loading agent upgrade jar. */
	public static final int UPGRADE_LOAD_ERR = 0x60010;
	/** Status code used for the overall upgrade status. */
	public static final int UPGRADE_SENDING = 0x60100;
	/** Status code used to show that an individual upgrade is successful. */
	public static final int UPGRADE_SEND_OK = 0x60101;
	/** Status code used to show that an individual upgrade failed. */
	public static final int UPGRADE_SEND_ERR = 0x60110;
	
	/**
	 * This method spawns a {@link Job Job} / {@link MultiStatus MultiStatus}
	 * pair to upgrade the selected engines.
	 * @param shell
	 * @param configs
	 * @return job that should be scheduled to run the upgrade.
	 */
	private Job getUpdateJob(final Shell shell, final Collection<BaseRemoteEngineConfiguration> configs) {
		// run() returns ASYNC_FINISH and hands the work to its own thread. That thread must call
		// done() exactly once, which it does on both the load-failure path and the normal end.
		Job j = new Job(TextFactory.getText("EngineUpgrader.upgrade_jobname")) {
			@Override
			protected IStatus run(final IProgressMonitor monitor) {
				// First: Try to load the jar; if this fails, abort.
				monitor.beginTask(TextFactory.getText("EngineUpgrader.loading"), configs.size() + 1);
				
				Thread t = new Thread(new Runnable() {
					private byte[] loadJarFile(final EngineVersion target_version) throws Exception {
						return FileUtilities.loadFile(UtilsClasspath.JAR_FILE.getFile());
					}
					
					@Override
					public void run() {
						final EngineVersion target_version = SystemProperties.getInstance().getEngineVersion();
						byte[] data = null;
						// If cancelled here, data stays null, and the loop rechecks cancellation
						// before each engine.
						if (!monitor.isCanceled()) {
							try {
								data = loadJarFile(target_version);
								monitor.worked(1);
							} catch (Exception e) {
								// A load failure ends the job with one error, before any engine is
								// contacted.
								done(new Status(IStatus.ERROR, "com.dalvinia.wpicore", UPGRADE_LOAD_ERR, TextFactory.getText("EngineUpgrader.loading_error"), e));
								return;
							}
						}
						
						// Next: Upgrade each engine in turn, collecting status information.
						MultiStatus s = new MultiStatus("com.dalvinia.wpicore", UPGRADE_SENDING, TextFactory.getText("EngineUpgrader.upgrade_status_message"), null);
						monitor.setTaskName(TextFactory.getText("EngineUpgrader.upgrading"));
						int upgrade_count = 0;
						for (BaseRemoteEngineConfiguration bre : configs) {
							// Cancellation stops before the next engine. Engines already upgraded
							// stay upgraded, and the cancel entry makes the result non-OK.
							if (monitor.isCanceled()) {
								s.add(Status.CANCEL_STATUS);
								break;
							}
							monitor.subTask(bre.getEngineName());
							
							try {
								// A failure on one engine is recorded and the loop goes on to the
								// rest.
								bre.upgrade(data, target_version);
								s.add(new Status(IStatus.OK, "com.dalvinia.wpicore", UPGRADE_SEND_OK, TextFactory.getText("EngineUpgrader.upgraded", new Object[] { bre.getEngineName() }), null));
								++upgrade_count;
							} catch (Exception e) {
								DetailedError dfe = EnginesView.connectionError(e, bre.getEngineName());
								s.add(new Status(IStatus.ERROR, "com.dalvinia.wpicore", UPGRADE_SEND_ERR, dfe.getLongDescription(), e));
								String[] sol = dfe.getSolutions();
								if (sol != null) {
									for (String s2 : sol)
										s.add(new Status(IStatus.INFO, "com.dalvinia.wpicore", UPGRADE_SEND_ERR, s2, null));
								}
							}
							// The work counts once per engine, whether it succeeded or failed.
							monitor.worked(1);
						}

						// Last: If any success, show summary statistic.
						if (upgrade_count > 0) {
							// upgrade_count changes in the loop, so a separate variable is
							// captured by the runnable.
							Integer upgrade_cnt = upgrade_count;
							// syncExec holds this thread until the modal dialog is closed, so
							// done() comes after the user dismisses it.
							shell.getDisplay().syncExec(new Runnable() {
								public void run() {
									MessageDialog.openInformation(
											shell,
											TextFactory.getText("EngineUpgrader.upgrade_success_title"),
											TextFactory.getText("EngineUpgrader.upgrade_success", new Object[] { upgrade_cnt }));
								}});
						}
						monitor.done();
						
						// Before exiting, check to see if we completed fully, partially, or not at all.
						if (!s.isOK()) {
							MultiStatus s2 = new MultiStatus(
									"com.dalvinia.wpicore", UPGRADE_SEND_ERR, TextFactory.getText("EngineUpgrader.upgrade_failed"), null);
							s2.addAll(s);
							s = s2;
						}
						done(s);
					}
				});
				setThread(t);
				t.start();

				return ASYNC_FINISH;
			}
				
		};

		// A user, non-system job, so its progress is shown to the user.
		j.setPriority(Job.LONG);
		j.setUser(true);
		j.setSystem(false);
		return j;
	}

	@Override
	public void widgetSelected(SelectionEvent ev) {
		Collection<BaseRemoteEngineConfiguration> engines = getSelectedEngines();
		Shell shell = ((Control) ev.widget).getShell();
		// One engine below the minimum blocks the whole upgrade, including engines that could be
		// upgraded.
		if (notifyReinstallationRequired(shell, engines))
			return;
		if (getConfirmation(shell, engines)) {
			Job j = getUpdateJob(shell, engines);
			// The progress dialog is tied to the job before it is scheduled.
			PlatformUI.getWorkbench().getProgressService().showInDialog(shell, j);
			j.schedule();
		}
	}
}
