package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;

/**
 * Disable a server monitor configuration and log a diagnostic message.
 * <p>
 * {@link FailedConfigurationTerminator} instances remove themselves from the
 * target {@link ServerMonitorManager}'s listener queue (via
 * {@link ServerMonitorManager#removeListener(ServerMonitorListener)}) after
 * they find an active service.
 * 
 * 
 */
class FailedConfigurationTerminator implements Runnable, ServerMonitorListener
{
	protected FailedConfigurationTerminator(ServerMonitorConfiguration config)
	{
		// Null is rejected here so it cannot surface later in run or toString.
		if (config == null) throw new NullPointerException();
		_config = config;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// Only RuntimeException is caught and logged, so the terminator thread does not die from
		// an uncaught one. Errors still propagate.
		try
		{
			_config.forceDisabled();
		}
		catch (RuntimeException re)
		{
			Debug.log.out("Unable to disable server monitor configuration for " + _config.getHost(), re);
		}
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorListener#activeServiceChanged(com.dalvinia.servers.ServerMonitorManager)
	 */
	@Override
	public void activeServiceChanged(ServerMonitorManager manager)
	{
		// Changes are ignored until the active service is a ConfigurableLiveService. Then the
		// configuration is disabled on the calling thread and the listener unregisters, so later
		// changes do not disable it again.
		if (!(manager.getActiveService() instanceof ConfigurableLiveService)) return;

		run();
		manager.removeListener(this);
	}

	/**
	 * @see com.dalvinia.servers.ServerMonitorListener#sampleDefinitionChangeReceived(com.dalvinia.servers.ServerMonitor)
	 */
	@Override
	public void sampleDefinitionChangeReceived(ServerMonitor monitor)
	{
		return;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + ": " + _config.getHost();
	}

	/**
	 * Disable <code>config</code> immediately, in a background daemon thread.
	 * <p>
	 * Use {@link #terminateWhenTestComplete(ServerMonitorConfiguration)} when
	 * you may need to wait for a test to complete for that goal to be
	 * accomplished.
	 * 
	 * @param group
	 *            {@link ThreadGroup} of the {@link Thread} that should disable
	 *            the <code>config</code>.
	 * @param config
	 */
	public static void asyncTerminate(ThreadGroup group, ServerMonitorConfiguration config)
	{
		FailedConfigurationTerminator terminator = new FailedConfigurationTerminator(config);
		// The thread is named after toString, which is the class name plus the host. As a daemon,
		// it does not keep the JVM running.
		Thread t = new Thread(group, terminator, terminator.toString());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Asynchronously disable <code>config</code> when the test for the
	 * monitored host stops.
	 * <p>
	 * The two advantages of this method over
	 * {@link #asyncTerminate(ThreadGroup, ServerMonitorConfiguration)} are:
	 * 
	 * <ol>
	 * <li>it is synchronized on the {@link ServerMonitor}'s model modification
	 * lock; and</li>
	 * <li>the "external" thread calling terminateWhenTestComplete doesn't need
	 * to deal with a Thread, Termination object, ThreadGroup, etc
	 * </ol>
	 * 
	 * @param config
	 */
	public static void terminateWhenTestComplete(ServerMonitorConfiguration config)
	{
		ServerMonitor monitor = config.getMonitor();
		// Without a monitor nothing is done, and the configuration keeps its state.
		if (monitor == null) return;

		final ServerMonitorConfigurationManager configman = config.getManager();
		// The lock is held across both the check and the registration, so a change made under the
		// same lock cannot fall between them.
		synchronized (monitor.getModelModificationLock())
		{
			if (monitor._manager.getActiveService() instanceof ConfigurableLiveService)
				asyncTerminate(configman.getThreadGroup(), config);
			else
				monitor._manager.addListener(new FailedConfigurationTerminator(config));
		}
	}

	private final ServerMonitorConfiguration _config;
}
