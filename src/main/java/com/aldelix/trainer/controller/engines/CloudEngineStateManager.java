package com.aldelix.trainer.controller.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks cloud engines per account, periodically updates their states and automatically enables them.
 */
public final class CloudEngineStateManager {

	/**
	 * Keyed by account configuration, so equality is by internal id. Guarded by synchronizing on
	 * _config_manager.
	 */
	private final Map<CloudAccountConfiguration,EngineGroupManager> _engine_groups = new HashMap<CloudAccountConfiguration,EngineGroupManager>();
	final ScheduledExecutorService _executor;

	private class EngineGroupUpdateTask implements Runnable {

		private final CloudEngineGroup<?> _group;
		/**
		 * Only the first failure in a run of failures is logged. A successful update resets the
		 * flag, so the next run of failures is logged again.
		 */
		private boolean _log_exceptions = true;

		EngineGroupUpdateTask(final CloudEngineGroup<?> group) {
			_group = group;
		}

		public void run() {
			try {
				_group.updateEngineStates(_config_manager._activation_listener);
				_log_exceptions = true;
			} catch (Exception e) {
				if (_log_exceptions) {
					Debug.log.out("EngineGroupUpdateTask - failed to update engines", e);
					_log_exceptions = false;
				}
			}
		}
	}

	private class EngineGroupManager {

		final CloudEngineGroup<?> _group;
		private Future<?> _update_task = null;

		EngineGroupManager(final CloudEngineGroup<?> group) {
			_group = group;
		}

		public void rescheduleUpdater() {
			if (_update_task != null) {
				// The old schedule is cancelled before a new one is created, so each group has at
				// most one periodic updater.
				_update_task.cancel(true);
			}
			final int count = _group.getEngines().size();
			// Polling stops during a load test or when the group has no engines.
			if (_config_manager.getPlaybackManager().isTesting() || count <= 0) {
				_update_task = null;
				return;
			}

			// update delay grows by 30 ms per engine, kept between 4 seconds and one minute
			final int delay = Utils.bind(4000, 30 * count, 60000);
			_update_task = _executor.scheduleWithFixedDelay(new EngineGroupUpdateTask(_group), 1000, delay, TimeUnit.MILLISECONDS);
		}

		public void addEngine(final CloudEngineConfiguration config) {
			_group.addEngine(config);
			// Rescheduled so the delay matches the new engine count.
			rescheduleUpdater();
		}

		public void scheduleTermination(final CloudEngineConfiguration config) {
			_group.scheduleTermination(config);
		}

		public CloudEngineConfiguration[] getEnginesSnapshot() {
			final Collection<? extends CloudEngineConfiguration> configs = _group.getEngines();
			return configs.toArray(new CloudEngineConfiguration[configs.size()]);
		}
	}

	/**
	 * This listener reacts to cloud engine state change events and attempts to automatically enable the engines.
	 */
	private class EngineStateChangeUpdater extends EngineActivationListenerAdapter {

		/**
		 * Next free enable slot. It starts at construction time, so the first engine is enabled
		 * without waiting.
		 */
		private final AtomicLong _next_engine_enable_timer = new AtomicLong(System.nanoTime());
		private final long _engine_enable_delay_ns = TimeUnit.NANOSECONDS.convert(15, TimeUnit.MILLISECONDS);
		private final Duration _enable_retry_duration = SystemProperties.getInstance()
			.getCloudEngineAutoEnableRetryTimeout();

		/**
		 * Attempts to enable running cloud engines immediately after being added, spacing the attempts apart to
		 * minimize load spikes on the controller.
		 */
		@Override
		public void engineConfigurationAdded(final EngineConfiguration config) {
			// this listener only deals with cloud configurations
			if (!(config instanceof CloudEngineConfiguration)) {
				return;
			}

			final CloudEngineConfiguration cloud_config = (CloudEngineConfiguration) config;
			// Marked pending even when not yet running. engineConfigurationStateChanged enables it
			// once it runs.
			cloud_config.setAutomaticConnectionPending(true);
			if (cloud_config.isRunning()) {
				enableEngine(cloud_config);
			}
		}

		/**
		 * Enables running engines that should be enabled automatically and disables enabled engines that have
		 * finished running.
		 */
		@Override
		public void engineConfigurationStateChanged(final CloudEngineConfiguration config) {
			if (config.isRunning() && config.shouldAutomaticallyEnable() && !config.isEnabled()) {
				enableEngine(config);
			} else if (config.isFinishedRunning() && config.isEnabled()) {
				_config_manager.submitEngineTask(new EngineDisabler(config, true));
			}
		}

		private void enableEngine(final CloudEngineConfiguration cloud_config) {
			// During a load test the request is dropped, not deferred.
			if (_config_manager.getPlaybackManager().isTesting()) {
				Debug.log.out("CloudEngineStateManager$EngineStateChangeUpdater - ready to"
					+ " enable engine, but load test running. Will ignore: " + cloud_config);
				return;
			}
			// find the next time to enable the engine
			long time, schedule_time, delta;
			// Lock-free slot reservation. If the reserved slot has passed, run now and reserve now
			// + 15 ms. Otherwise run at the slot and push it 15 ms later. Example: three engines
			// added together run after about 0, 15 and 30 ms. The loop retries when another thread
			// reserves a slot first.
			do {
				time = _next_engine_enable_timer.get();
				final long now = System.nanoTime();
				delta = time - now;
				if (delta <= 0) {
					schedule_time = now + _engine_enable_delay_ns;
				} else {
					schedule_time = time + _engine_enable_delay_ns;
				}
			} while (!_next_engine_enable_timer.compareAndSet(time, schedule_time));
			// activate task to enable engine at the appropriate time
			final EngineEnabler enabler = new EngineEnabler(cloud_config, _enable_retry_duration);
			// delta is the wait until this engine's reserved slot, or a value <= 0 to run at once.
			if (delta <= 0) {
				enabler.scheduleNow();
			} else {
				enabler.schedule(delta, TimeUnit.NANOSECONDS);
			}
		}
	}

	/**
	 * This task is scheduled for all eligible engines that come online.
	 */
	class EngineEnabler implements Runnable {

		final CloudEngineConfiguration _configuration;
		private final long _stop_time;

		EngineEnabler(final CloudEngineConfiguration config, final Duration how_long) {
			_configuration = config;
			final long nanoseconds = how_long.getValue(TimeUnit.NANOSECONDS);
			// One deadline is fixed at construction and shared by every retry of this enabler.
			_stop_time = System.nanoTime() + nanoseconds;
		}

		public Future<?> schedule(final long delay, final TimeUnit units) {
			final ScheduledFuture<?> future = _executor.schedule(new Runnable() {
				public void run() {
					scheduleNow();
				}
			}, delay, units);
			// This records the delayed wrapper. When it fires, scheduleNow() replaces it with the
			// submitted task's future, so a pending cancel always targets the current step.
			_configuration.setPendingEnableTask(future);
			return future;
		}

		public Future<?> scheduleNow() {
			final ListenableFuture<?> future = _config_manager.submitEngineTask(this);
			_configuration.setPendingEnableTask(future);
			return future;
		}

		@Override
		public void run() {
			Future<?> future = null;
			try {
				// The engine was removed in the meantime. The finally block still clears its
				// pending state.
				if (!_config_manager.contains(_configuration)) {
					return;
				}
				if (_config_manager.getPlaybackManager().isTesting()) {
					return;
				}
				_configuration.enable();
				final iPlaybackEngine engine = _configuration.getMonitor().getEngine();
				engine.setIdleTermination(true, SystemProperties.getInstance().getIdleEngineTerminationDuration());
				CloudAccounts.log.out("idle termination period on engine " + _configuration.getEngineName()
					+ " set to " + SystemProperties.getInstance().getIdleEngineTerminationDuration());

				// Set the maximum capacity on the engine if overriden by user
				if (SystemProperties.getInstance().getCloudEngineCapacityOverride() > 0) {
					engine.setMaximumCapacity(SystemProperties.getInstance().getCloudEngineCapacityOverride());
					CloudAccounts.log.out("engine capacity on engine " + _configuration.getEngineName()
						+ " set to " + SystemProperties.getInstance().getCloudEngineCapacityOverride());
				}
			} catch (Exception ex) {
				if (canRetryConnection(ex)) {
					if (DEBUG_PROGRESS) {
						Debug.log.out("CloudEngineStateManager$EngineEnabler: retrying enable due to exception", ex);
					}
					// reschedule a connection attempt
					future = schedule(ENABLE_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
				} else {
					// ignore any update to this engine if it was removed while attempting a connection
					if (!_config_manager.contains(_configuration)) {
						return;
					}
					// activation failed, pass in error exceptions to inform user
					_config_manager._activation_listener.engineAutoActivationFailed(_configuration, ex);
				}
			} finally {
				// Always runs. The pending flag stays true exactly when a retry has been
				// scheduled.
				_configuration.setPendingEnableTask(future);
				_configuration.setAutomaticConnectionPending(future != null);
			}
		}

		/**
		 * @param exception exception thrown from the server
		 * @return true if the retry period has not expired, the exception is retryable and the instance is still
		 * running
		 */
		private boolean canRetryConnection(final Exception exception) {
			// The deadline is compared by subtraction so that wraparound of nanoTime() values does
			// not break the check.
			return (_stop_time - System.nanoTime() > 0
				&& RETRYABLE_EXCEPTIONS.isInstanceOfAny(exception)
				&& _configuration.isRunning());
		}
	}

	// ==================   S T A T I C   F I E L D S   ========================

	public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("CloudEngineStateManager.progress");
	static final int ENABLE_RETRY_DELAY_SECONDS = 10;
	static final int MAX_ENABLE_ATTEMPTS = 8;
	static final ClassSet<Exception> RETRYABLE_EXCEPTIONS = new ClassSet<>();

	static {
		RETRYABLE_EXCEPTIONS.add(RemoteException.class);
		RETRYABLE_EXCEPTIONS.add(NotBoundException.class);
	}

	// ==================   I N S T A N C E   F I E L D S   ====================

	final EngineConfigurationManager _config_manager;

	// ==================   E X P L I C I T   M E T H O D S   ==================

	CloudEngineStateManager(final EngineConfigurationManager config_mgr) {
		_config_manager = config_mgr;

		final SimpleThreadFactory tf = new SimpleThreadFactory();
		// Daemon threads do not keep the JVM alive. With a single thread, group updates and
		// delayed enables run one at a time.
		tf.setThreadGroup(config_mgr.getPlaybackManager()._threads);
		tf.setPriority(Thread.NORM_PRIORITY - 1);
		tf.setDaemon(Boolean.TRUE);
		_executor = Executors.newSingleThreadScheduledExecutor(tf);
		_config_manager.addListener(new EngineStateChangeUpdater());
	}

	// ==================   P U B L I C   M E T H O D S   ======================

	public CloudEngineConfiguration[] getRegisteredConfigurations(final CloudAccountConfiguration account) {
		CloudEngineConfiguration[] registered_engines;
		// Uses the same lock as every other access to _engine_groups.
		synchronized (_config_manager) {
			final EngineGroupManager mgr = _engine_groups.get(account);
			if (mgr == null) {
				registered_engines = new CloudEngineConfiguration[0];
			} else {
				registered_engines = mgr.getEnginesSnapshot();
			}
		}
		return registered_engines;
	}

	public boolean hasRegisteredConfigurations(final CloudAccountConfiguration account) {
		synchronized (_config_manager) {
			final EngineGroupManager mgr = _engine_groups.get(account);
			if (mgr == null) {
				return false;
			}
			return !mgr._group.getEngines().isEmpty();
		}
	}

	/**
	 * Registers an engine configuration with the engine group of its account.
	 *
	 * @param config CloudEngineConfiguration
	 */
	void register(final CloudEngineConfiguration config) {
		// The account's group is created on first registration, and the updater is rescheduled.
		getEngineGroup(config.getAccount()).addEngine(config);
	}

	private EngineGroupManager getEngineGroup(final CloudAccountConfiguration account) {
		synchronized (_config_manager) {
			EngineGroupManager mgr = _engine_groups.get(account);
			if (mgr == null) {
				// The connection and group are created only once per account, while holding the
				// lock.
				final CloudAccountConnection<?> connection = account.createConnection();
				final CloudEngineGroup<?> group = connection.createNewEngineGroup();
				mgr = new EngineGroupManager(group);
				_engine_groups.put(account, mgr);
			}
			return mgr;
		}
	}

	/**
	 * Recomputes every group's schedule. While testing, this stops all polling.
	 */
	void resetUpdaterTasks() {
		synchronized (_config_manager) {
			for (final EngineGroupManager mgr : _engine_groups.values()) {
				mgr.rescheduleUpdater();
			}
		}
	}

	/**
	 * @return listener which informs the cloud engine state machine that a configuration has been updated
	 */
	public CloudEngineStateChangeListener getEngineEventDispatcher() {
		return _config_manager._activation_listener;
	}

	public void scheduleEngineTermination(final CloudEngineConfiguration config) {
		getEngineGroup(config.getAccount()).scheduleTermination(config);
	}

	/**
	 * Examines all cloud engines in the loaded configuration and returns the number of engines that have
	 * not had their termination initiated.
	 *
	 * @return unterminated cloud engine configuration count
	 */
	public int getUnterminatedCloudConfigurationCount() {
		int count = 0;
		// Iterates over a copy, so hasTerminationInitiated() runs without holding the lock.
		for (final EngineGroupManager manager : getGroupsSnapshot()) {
			final CloudEngineConfiguration[] configurations = manager.getEnginesSnapshot();
			for (final CloudEngineConfiguration configuration : configurations) {
				if (!configuration.hasTerminationInitiated()) {
					count++;
				}
			}
		}
		return count;
	}

	private EngineGroupManager[] getGroupsSnapshot() {
		synchronized (_config_manager) {
			final EngineGroupManager array[] = new EngineGroupManager[_engine_groups.size()];
			return _engine_groups.values().toArray(array);
		}
	}

	/**
	 * Terminates all running instances of engines.
	 *
	 * @param notify_when_engine_fails tell the caller when the engine could not be terminated
	 */
	public void terminateActiveCloudInstances(final TerminationFailureListener notify_when_engine_fails) {
		CloudAccounts.log.out("Termination of active cloud instances requested.");

		for (final EngineGroupManager manager : getGroupsSnapshot()) {
			try {
				// A failure in one account is reported, and the remaining accounts are still
				// terminated.
				manager._group.terminateAllEngines(_config_manager._activation_listener);
			} catch (Exception e) {
				notify_when_engine_fails.instanceTerminationFailed(manager._group.getAccount(), e);
			}
		}
	}

	void shutdown() {
		// Interrupts running tasks and drops scheduled updates and delayed enables.
		_executor.shutdownNow();
	}

	public ScheduledExecutorService getCloudEngineTaskSchedulingService() {
		// Callers get only the ScheduledExecutorService methods, not the underlying executor's
		// configuration setters.
		return Executors.unconfigurableScheduledExecutorService(_executor);
	}

	/**
	 * Iterates across all accounts and requests this manager to attempt a connection to any
	 * active instances that have been launched for each account.
	 *
	 * @return collection of futures which will complete when the engine connection is complete.
	 */
	public Collection<Future<?>> connectToActiveInstances() {
		final Collection<Future<?>> connections = new ArrayList<Future<?>>();
		// Accounts are read from disk on every call. Unreadable files are skipped.
		for (final CloudAccountConfiguration account : CloudAccountConfiguration.readConfigurations()) {
			final EngineGroupManager groupman = getEngineGroup(account);
			final Future<?> future = _config_manager.submitEngineTask(new Runnable() {
				public void run() {
					try {
						groupman._group.discoverActiveEngines(_config_manager);
					} catch (Exception e) {
						Debug.log.out("CloudEngineStateManager - error querying instances, will retry", e);
						//try again in a bit
						_executor.schedule(this, 1, TimeUnit.MINUTES);
					}
				}
			});
			connections.add(future);
		}
		return connections;
	}

	// ==================   I N N E R   C L A S S E S   ========================

	/**
	 * Callback class from terminateActiveCloudInstances used to notify the caller of errors occurring during
	 * termination.
	 */
	public static class TerminationFailureListener {

		/**
		 * Called when terminating the instances of a cloud account fails.
		 *
		 * @param cloud_account cloud account on which this instance was found
		 * @param exception exception thrown by the server
		 */
		protected void instanceTerminationFailed(final CloudAccountConfiguration cloud_account, final Exception exception) {
			// The default only logs. Subclasses override this to react to the failure.
			CloudAccounts.log.out("Unable to terminate cloud instances to cloud account: " + cloud_account, exception);
		}
	}
}
