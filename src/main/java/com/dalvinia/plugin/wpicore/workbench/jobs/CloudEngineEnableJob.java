/*
 * Waits in a background job until each given cloud engine is enabled, or until one fails to start.
 * The synchronized run method polls the shared remaining set and drops engines that report
 * enabled. Meanwhile a listener, registered only for the wait and synchronized on the same job,
 * removes engines as events arrive, may record a failure, and calls notify to end the current wait
 * early. Progress is indeterminate until the remaining count first drops, then counted in engines.
 */
package com.dalvinia.plugin.wpicore.workbench.jobs;

import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineActivationListener;
import com.aldelix.trainer.controller.engines.EngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.util.TextFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * This job runs until the specified engines have all been successfully
 * activated, and will return an error status if activation fails.
 */
public class CloudEngineEnableJob extends Job {

	/**
	 * Initializes the job with information about which cloud engines to activate.
	 * 
	 * @param engines the engines to activate.
	 */
	public CloudEngineEnableJob(Collection<CloudEngineConfiguration> engines) {
		super(TextFactory.getText("CloudEngineEnableJob.name")); //$NON-NLS-1$
		// Copying into a HashSet drops duplicates, so the initial count is of distinct engines.
		_remaining_engines = new HashSet<CloudEngineConfiguration>(engines);
		_initial_engines = _remaining_engines.size();
	}
	
	/**
	 * Callers hold the job's monitor because run is synchronized, so this pruning cannot
	 * interleave with the listener's removals.
	 */
	void clearEnabledEngines() {
		Iterator<CloudEngineConfiguration> iter = _remaining_engines.iterator();
		while(iter.hasNext()) {
			if (iter.next().isEnabled()) {
				iter.remove();
			}
		}
	}
	
	@Override
	protected synchronized IStatus run(IProgressMonitor monitor) {
		monitor.beginTask(TextFactory.getText("CloudEngineEnableJob.taskname"), IProgressMonitor.UNKNOWN); //$NON-NLS-1$
		// Engines already enabled are dropped before the listener is added, and if none remain the
		// job returns OK at once.
		clearEnabledEngines();

		if (!_remaining_engines.isEmpty()) {
			try {
				EngineConfigurationManager.INSTANCE.addListener(_listener);
				int last_remaining_count = _initial_engines;
				// Between checks the listener can remove engines or set a failure, and either can
				// end the loop.
				while (!_remaining_engines.isEmpty() && _failure == null) {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					// wait releases the monitor so listener callbacks can run, and their notify
					// wakes this before the 750 ms delay passes.
					wait(POLLING_DELAY_MS);
					clearEnabledEngines();
					int current_remaining_count = _remaining_engines.size();
					if (current_remaining_count != last_remaining_count) {
						// The first drop switches the monitor from indeterminate to a total of the
						// initial count. Example: with 4 engines, 1 already enabled at start and 2
						// left after the first poll, this calls beginTask with 4, then worked(2),
						// which also covers the engine pruned before the loop.
						if (last_remaining_count == _initial_engines) {
							monitor.beginTask(TextFactory.getText("CloudEngineEnableJob.taskname"), _initial_engines); //$NON-NLS-1$
						}
						monitor.worked(last_remaining_count - current_remaining_count);
						last_remaining_count = current_remaining_count;
					}
				}
			} catch(InterruptedException ex) {
				return new Status(Status.CANCEL, "com.dalvinia.wpicore", ex.getLocalizedMessage(), ex); //$NON-NLS-1$
			} finally {
				// Runs on every exit from the loop, including cancel and interrupt, so the
				// listener is not left registered after the job.
				EngineConfigurationManager.INSTANCE.removeListener(_listener);
			}
		}
		monitor.done();

		if (_failure != null) {
			return new Status(Status.ERROR, "com.dalvinia.wpicore", _failure.getLocalizedMessage(), _failure); //$NON-NLS-1$
		} else {
			return Status.OK_STATUS;
		}
	}
	
	final Set<CloudEngineConfiguration> _remaining_engines;
	/**
	 * Set only under the job's monitor, and read by run after the loop to choose ERROR over OK.
	 */
	Exception _failure = null;
	
	private final EngineActivationListener _listener = new EngineActivationListener() {
		
		@Override
		public void engineActivationStateChanged(EngineConfiguration configuration) {
			synchronized (CloudEngineEnableJob.this) {
				// Only engines still awaited trigger a wakeup, and events for other engines are
				// ignored.
				if (_remaining_engines.remove(configuration)) {
					CloudEngineEnableJob.this.notify();
				}
			}
		}

		@Override
		public void engineAutoActivationFailed(EngineConfiguration configuration, Exception exception) {
			synchronized (CloudEngineEnableJob.this) {
				if (_remaining_engines.remove(configuration)) {
					_failure = exception;
					CloudEngineEnableJob.this.notify();
				}
			}
		}

		@Override
		public void engineConfigurationAdded(EngineConfiguration configuration) {
		}

		@Override
		public void engineConfigurationRemoved(EngineConfiguration configuration) {
			synchronized (CloudEngineEnableJob.this) {
				if (_remaining_engines.remove(configuration)) {
					// A removed engine stops being awaited without counting as a failure.
					CloudEngineEnableJob.this.notify();
				}
			}
		}

		@Override
		public void engineConfigurationStateChanged(CloudEngineConfiguration configuration) {
			synchronized (CloudEngineEnableJob.this) {
				// An engine that finished running while still awaited is treated as a failed
				// start.
				if (configuration.isFinishedRunning()) {
					if (_remaining_engines.remove(configuration)) {
						_failure = new Exception(TextFactory.getText("CloudEngineEnableJob.startfailed", new Object[]{configuration.getEngineName()})); //$NON-NLS-1$
						CloudEngineEnableJob.this.notify();
					}
				}
			}
		}

		@Override
		public void engineConfigurationStateChangeFailed(final CloudEngineConfiguration configuration, final Exception ex) {
			// ignore
		}

        @Override
        public void engineForcablyDisabled(final EngineConfiguration config,
                final EngineMetricSetDefinition definitions, final Exception ex) {
            // ignore
        }
	};

	private final int _initial_engines;
	static final long POLLING_DELAY_MS = 750;
}
