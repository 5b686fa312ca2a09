package com.dalvinia.servers;

import com.dalvinia.util.Duration;

import java.util.Queue;

/**
 * Control the paused state of the remote agent monitors.
 * 
 * <p>
 * {@link #execute()} signals a change and then blocks the calling monitor until
 * {@link #releaseBlockedMonitors()} is called.
 * {@link #blockUntilMonitorsReady(Duration)} waits until all configurations of
 * the {@link ServerMonitorManager} are ready, and forcibly disables those that
 * are still not ready when the wait times out.
 * </p>
 * 
 */
class MonitorPauseController implements RemoteAgentServerMonitor.SampleTransporterCommand,
	ServerMonitorConfigurationListener
{

	MonitorPauseController(ServerMonitorManager manager)
	{
		super();
		if (manager == null) throw new NullPointerException();
		_manager = manager;
	}


	/**
	 * Wakes blockUntilMonitorsReady first and then holds the calling monitor. _paused is never set
	 * back to true, so after releaseBlockedMonitors later calls return at once.
	 */
	@Override
	public void execute() throws Exception
	{
		notifyChangeOccurred();
		blockUntilReleased();
	}

	public synchronized void blockUntilReleased() throws InterruptedException
	{
		while (_paused)
		{
			wait();
		}
	}

	public synchronized void releaseBlockedMonitors()
	{
		_paused = false;
		notifyAll();
	}


	public void blockUntilMonitorsReady(Duration max_wait) throws InterruptedException
	{
		// Listens only for the duration of the wait. The finally block unregisters it even on
		// interruption.
		_manager._config_manager.addListener(this);
		Queue<ServerMonitorConfiguration> pending_configurations;
		try
		{
			// The deadline is fixed once. Each wake re-reads the whole not-ready set rather than
			// tracking single changes.
			final long stop_at = System.currentTimeMillis() + max_wait.toMilliSeconds();
			do
			{
				pending_configurations = _manager.getMonitorsNotCurrentlyReady();
				if (pending_configurations.isEmpty()) return;
			}
			while (waitForChange(stop_at));
		}
		finally
		{
			_manager._config_manager.removeListener(this);
		}

		// Configurations still not ready when the wait ended are forcibly
		// disabled.
		ServerMonitorConfiguration unresponsive;
		// Reached only once the deadline has passed, using the last set that was read.
		while ((unresponsive = pending_configurations.poll()) != null)
		{
			unresponsive.forceDisabled();
		}
	}

	/**
	 * Returns true if a change was signalled before the deadline. Clearing the flag consumes that
	 * change, while a change signalled between checks stays set and is not lost.
	 */
	private boolean waitForChange(final long until) throws InterruptedException
	{
		boolean result;
		synchronized (_change_lock)
		{
			long delay;
			while (!_changed && ((delay = until - System.currentTimeMillis()) > 0))
				_change_lock.wait(delay);
			result = _changed;
			_changed = false;
		}
		return result;
	}

	private void notifyChangeOccurred()
	{
		synchronized (_change_lock)
		{
			_changed = true;
			_change_lock.notify();
		}
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorConfigurationListener#configurationAdded(com.dalvinia.servers.ServerMonitorConfiguration)
	 */
	@Override
	public void configurationAdded(ServerMonitorConfiguration config)
	{
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorConfigurationListener#configurationRemoved(com.dalvinia.servers.ServerMonitorConfiguration)
	 */
	@Override
	public void configurationRemoved(ServerMonitorConfiguration config)
	{
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorConfigurationListener#configurationStateChanged(com.dalvinia.servers.ServerMonitorConfiguration)
	 */
	@Override
	public void configurationStateChanged(ServerMonitorConfiguration config)
	{
		notifyChangeOccurred();
	}

	private boolean _paused = true;
	private boolean _changed = false;
	private final Object _change_lock = new Object();

	private final ServerMonitorManager _manager;
}
