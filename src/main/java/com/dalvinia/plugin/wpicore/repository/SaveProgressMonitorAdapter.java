/*
 * Passes save events on to a progress monitor: a started save shows the repository's file path as
 * the subtask, and a completed save advances the monitor.
 */
package com.dalvinia.plugin.wpicore.repository;

import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.repository.WptRepository;

import org.eclipse.core.runtime.IProgressMonitor;

class SaveProgressMonitorAdapter implements RepositorySaveListener {

	private final IProgressMonitor _monitor;

	public SaveProgressMonitorAdapter(IProgressMonitor monitor) {
		_monitor = monitor;
	}

	/**
	 * Advances by the count it is given, not by one per save.
	 */
	public void saveCompleted(int total_ops) {
		_monitor.worked(total_ops);
	}

	public void saveScheduled(int total_ops) {
	}

	public void saveStarted(WptRepository saving) {
		_monitor.subTask(saving.getFilePath());
	}

}
