/*
 * Holds the detection rules edited on the ASM preference page, with the table and detail editors
 * that display them. The loader turns each custom detector file into a rule in _active_rules. Rule
 * edits call nameChanged, which refreshes whichever editors exist. The saver first deletes queued
 * files and then saves each active rule. Imports download a URL into a new preference file and add
 * the rule from the UI thread, and cancelEdits deletes the downloaded files and forgets every
 * rule.
 */
package com.dalvinia.plugin.wpicore.prefs.asm;

import com.aldelix.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.plugin.wpicore.workbench.jobs.UrlDownloadJob;
import com.dalvinia.swt.async.AsyncUpdater;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.progress.IProgressService;

/**
 * 
 * Provides a loading/saving abstraction and an interface to make
 * DetectionRule instances an observable set.
 */
class DetectionRulesModel {
	
	/**
	 * The workbench supplies the progress service for imports and the display used to build
	 * downloaded rules.
	 */
	DetectionRulesModel(IWorkbench workbench)
	{
		_workbench = workbench;
	}

	/**
	 * Returns a runnable that saves the rules to disk.
	 */
	IRunnableWithProgress getSaver() {
		// An IOException is wrapped in InvocationTargetException, because
		// IRunnableWithProgress.run cannot throw it directly.
		return new IRunnableWithProgress() { public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
			try {
				savePersistant(monitor);
			} catch (IOException e) {
				throw new InvocationTargetException(e);
			}
		}};
	}
	
	void savePersistant(IProgressMonitor monitor)
		throws IOException
	{
		// The total work counts every rule, changed or not. For example, 3 active rules and 2
		// deleted rules give 5 units, even if performSave skips all 3 rules.
		monitor.beginTask(TextFactory.getText("DetectionRulesModel.progress_saving"),
				_active_rules.size() + _deleted_rules.size());
		// Deletions run before saves. The queue is cleared only after every queued file has been
		// deleted.
		for (DetectionRule rule : _deleted_rules) {
			rule.performDelete();
			monitor.worked(1);
		}
		_deleted_rules.clear();
		// The save runs off the UI thread, where a finished download adds its rule to this set.
		synchronized (_active_rules) {
			for (DetectionRule rule : _active_rules) {
				// An IOException from one rule stops the loop and reaches the caller, or the
				// getSaver wrapper, before the remaining rules are saved.
				rule.performSave();
				monitor.worked(1);
			}
		}
		monitor.done();
	}

	/**
	 * Returns a runnable that loads the custom rules into _active_rules.
	 */
	IRunnableWithProgress getLoader()
	{
		return new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException
			{
				try {
					loadRules(monitor);
				} catch (IOException e) {
					throw new InvocationTargetException(e);
				}
			}
		};
	}
	
	void loadRules(IProgressMonitor monitor)
		throws IOException
	{
		monitor.beginTask(
			TextFactory.getText("DetectionRulesModel.progress_loading"),
			IProgressMonitor.UNKNOWN);
		// Each constructor adds its rule to _active_rules, so the new object is not kept here.
		for ( PreferenceFile prefs_file : (Collection<PreferenceFile>) (Collection) _detector_context.getCustomDetectors()) {
			new DetectionRule(prefs_file, this);
		}
		monitor.done();
	}
	
	
	/*******************************************************************
	 * 
	 * CRUD Operations
	 */
	
	public DetectionRuleSetEditor createRuleSetEditor()
	{
		// Replaces any earlier table editor. nameChanged and downloadedRule notify only the latest
		// one.
		_set_editor = new DetectionRuleSetEditor(this);
		return _set_editor;
	}

	public DetectionRuleSetEditor getRuleSetEditor()
	{
		return _set_editor;
	}
	
	/**
	 * Replaces any earlier detail editor. Only the latest one receives name changes.
	 */
	public DetectionRuleEditor createRuleEditor()
	{
		_detail_editor = new DetectionRuleEditor(this);
		return _detail_editor;
	}
	
	public DetectionRuleEditor getRuleEditor()
	{
		return _detail_editor;
	}
	
	
	// Privileged with DetectionRule
	void nameChanged(DetectionRule rule)
	{
		// Either editor may still be null when a rule is renamed, for example while rules are
		// loading before the page builds its controls.
		if (_set_editor != null) {
			_set_editor._table_manager.updateItem(rule);
		}
		if (_detail_editor != null) {
			_detail_editor.nameChanged(rule);
		}
	}
	
	private DetectionRuleSetEditor _set_editor = null;
	private DetectionRuleEditor _detail_editor = null;
	
	/**
	 * This set is the table editor's backing collection, and the load, save and download paths
	 * synchronize on it.
	 */
	final Set<DetectionRule> _active_rules = new HashSet<DetectionRule>();
	/**
	 * Rules imported since the last save or cancel, kept so that cancelEdits can delete the files
	 * their downloads wrote.
	 */
	final Collection<DetectionRule> _downloaded_rules = new LinkedList<DetectionRule>();
	/**
	 * File-backed rules removed in the table whose files are deleted on the next save.
	 */
	final Collection<DetectionRule> _deleted_rules = new LinkedList<DetectionRule>();
	final FieldAssignmentDetectorContext _detector_context = new FieldAssignmentDetectorContext();
	final IWorkbench _workbench;
	
	
	/************************************************************************
	 * 
	 * Handle detector importing
	 */
	
	public IProgressService getProgressService()
	{
		return _workbench.getProgressService();
	}

	public void importRuleFromUrl(Shell shell, URL url)
	{
		// The job is shown in a progress dialog and then scheduled. The download itself runs in
		// the job.
		DetectionRuleDownloader job = new DetectionRuleDownloader(url);
		getProgressService().showInDialog(shell, job);
		job.schedule();
	}
	
	class DetectionRuleDownloader extends UrlDownloadJob {
		
		DetectionRuleDownloader(URL url)
		{
			super(url);
		}

		@Override
		protected OutputStream openDestinationOutput() throws IOException
		{
			// The destination file is named from the download source, and it is kept in _prefs so
			// that error cleanup can delete the partial file.
			_prefs = _detector_context.createPreferenceFile(
				CustomConfigurationRules.getDefaultDetectorName(_source));
			return _prefs.openDestination();
		}
		
		@Override
		protected void cleanupFromError(IStatus status)
		{
			// _prefs is null when the error happened before the destination was opened.
			if (_prefs != null) {
				_prefs.deleteDestination();
				_prefs = null;
			}
			super.cleanupFromError(status);
		}

		@Override
		protected void downloadCompleted() throws IOException
		{
			// The constructor reads the downloaded file and joins the active set, so it runs on
			// the UI thread.
			downloadedRule(createRuleOnUiThread(_prefs));
			// The rule is registered with the model before the base class finishes the job.
			super.downloadCompleted();
		}

		private DetectionRule createRuleOnUiThread(final PreferenceFile prefs) throws IOException
		{
			// One-element arrays carry the rule and any exception out of the Runnable. syncExec
			// blocks until it has run, so both are set when it returns.
			final DetectionRule[] rule = new DetectionRule[1];
			final Exception[] error = new Exception[1];
			_workbench.getDisplay().syncExec(new Runnable() { public void run() {
				try {
					rule[0] = new DetectionRule(prefs, DetectionRulesModel.this);
				} catch (Exception e) {
					error[0] = e;
				}
			}});
			// An IOException from reading the file is rethrown as it is. Any other exception is
			// cast and rethrown as a RuntimeException.
			if (error[0] instanceof IOException) throw (IOException) error[0];
			if (error[0] != null) throw (RuntimeException) error[0];
			return rule[0];
		}
		
		private PreferenceFile _prefs = null;
	}
	
	/**
	 * Records a downloaded rule and adds it to the rule table, if one exists.
	 * @param rule The rule that was downloaded.
	 */
	void downloadedRule(final DetectionRule rule)
	{
		// When a table exists, recording the rule and adding its row are queued together to the UI
		// thread through the table's control. Without a table, the rule is only recorded.
		if (_set_editor != null) {
			final TableManager table_manager = _set_editor._table_manager;
			AsyncUpdater.asyncIfNotDisposed(
				table_manager.getViewer().getControl(),
				new Runnable() { public void run() {
					_downloaded_rules.add(rule);
					table_manager.addItem(rule, false);
				}});
		} else {
			_downloaded_rules.add(rule);
		}
	}

	/**
	 * Clears all the rules from the active set, imported, and deleted.
	 */
	public void cancelEdits()
	{
		// Downloaded files are already on disk, so they are deleted. Queued deletions are simply
		// forgotten and their files left in place, and clearing the active set empties the table's
		// backing collection.
		for (DetectionRule rule : _downloaded_rules) rule.performDelete();
		_downloaded_rules.clear();
		_deleted_rules.clear();
		_active_rules.clear();
	}
}
