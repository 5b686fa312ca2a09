package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.concurrent.locks.Lock;

public abstract class ServerMonitorConfiguration {
	public abstract String getHost();

	/** @return A Monitor bound to this configuration. */
	protected abstract ServerMonitor createMonitor() throws Exception;

	public boolean isAdvancedCapable() {
		return false;
	}

	public void setAdvancedMode(boolean b) {
		Debug.log.out("ServerMonitorConfiguration - tried to setAdvancedMode on an unsupported monitor.");
	}

	public boolean getAdvancedMode() {
		return false;
	}

	/** Returns a string that identifies the monitored address of this configuration. */
	abstract String getMonitorString();

	/**
	 * The first check avoids waiting for the background lock when the configuration is already
	 * enabled or unmanaged. That lock is taken outside this object's monitor, and
	 * lockInterruptibly may throw InterruptedException. If background operation is off, testEnable
	 * only validates and no monitor is created.
	 */
	public void enable() throws Exception {
		if (DEBUG_ENABLE) {
			Debug.log.out("ServerMonitorConfiguration.enableMonitor(" + getHost() + ") enabling configuration");
		}
		ServerMonitorConfigurationManager manager;
		synchronized (this) {
			manager = _manager;
			if (manager == null) {
				throw new IllegalStateException("Configuration is unmanaged");
			} else if (isEnabled()) {
				return;
			}
		}
		Lock background_lock = manager.getBackgroundOperationLock();
		background_lock.lockInterruptibly();
		try {
			boolean createmonitor = manager.isBackgroundOperationEnabled();
			synchronized (this) {
				// setManager may have run while waiting for the lock, so the manager and enabled
				// state are checked again.
				if (manager != _manager) {
					// The configuration has been removed or another manager has
					// taken it over.
					throw new ConcurrentEnableRequestException("Configuration removed during enable request");
				} else if (isEnabled()) {
					return;
				}
				if (createmonitor) {
					enableMonitor();
				} else {
					testEnable();
				}
				// Set only if enableMonitor or testEnable returned without throwing.
				_enabled = true;
			}
		} finally {
			background_lock.unlock();
		}

		if (DEBUG_ENABLE) {
			Debug.log.out("ServerMonitorConfiguration.enableMonitor(" + getHost() + ") enabled configuration");
		}
		// The listener is called after all locks are released.
		manager._listener.configurationStateChanged(this);
	}

	synchronized void enableMonitor() throws Exception {
		if (_monitor != null) {
			return;
		}

		if (DEBUG_ENABLE) {
			Debug.log.out("ServerMonitorConfiguration.enableMonitor(" + getHost() + ") creating monitor");
		}
		ServerMonitorManager monitor_manager = _manager.getMonitorManager();
		ServerMonitor monitor = createMonitor();
		// _monitor is assigned only after the manager accepts the monitor, so a failure leaves it
		// null and enable can be retried.
		monitor_manager.enable(monitor);
		_monitor = monitor;
		if (DEBUG_ENABLE) {
			Debug.log.out("ServerMonitorConfiguration.enableMonitor(" + getHost() + ") created monitor");
		}
	}

	/** @return The monitor that has been bound to this configuration. This returns <code>null</code> if the
	 * configuration is not enabled or monitoring is disabled. */
	public synchronized ServerMonitor getMonitor() {
		return _monitor;
	}

	protected abstract void testEnable() throws Exception;

	public void disable() {
		forceDisabled();
	}

	protected void forceDisabled() {
		ServerMonitorConfigurationManager manager;
		synchronized (this) {
			if (!isEnabled()) {
				return;
			}
			manager = _manager;
			disableMonitor();
			_enabled = false;
		}

		manager._listener.configurationStateChanged(this);
	}

	synchronized void disableMonitor() {
		ServerMonitor monitor = _monitor;
		if (monitor == null) {
			return;
		}
		// The field is cleared before the manager call, so the monitor is unbound even if that
		// call throws.
		_monitor = null;
		_manager.getMonitorManager().disable(monitor);
	}

	public final boolean isEnabled() {
		return _enabled;
	}

	/** Assigns a configuration manager to this configuration. If the configuration belonged to another manager prior to
	 * the call, it will be removed from that manager. */
	void setManager(ServerMonitorConfigurationManager manager) {
		ServerMonitorConfigurationManager oldman;
		synchronized (this) {
			if (_manager == manager) {
				return;
			}

			// This re-enters this object's lock and disables under the old manager, whose listener
			// is notified before the switch.
			forceDisabled();
			oldman = _manager;
			_manager = manager;
		}

		// Removal from the old manager happens outside this object's lock.
		if (oldman != null) {
			oldman.removeConfiguration(this);
		}
	}

	synchronized ServerMonitorConfigurationManager getManager() {
		return _manager;
	}

	public abstract ServerMonitorType getServerMonitorType();

	private ServerMonitor _monitor = null;

	/* Volatile allows the enabled state to be queried without locking. */
	private volatile boolean _enabled = false;

	private ServerMonitorConfigurationManager _manager = null;

	public static boolean DEBUG_ENABLE = com.aldelix.util.DebugProperties.getDebugState("ServerMonitorConfiguration.enable");
}
