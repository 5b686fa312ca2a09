/*
 * Holds the enabled state of one server monitor configuration that belongs to a
 * ServerMonitorConfigurationManager. Enabling creates and registers a live ServerMonitor when
 * background operation is on, and otherwise only tests the connection. Disabling unregisters the
 * monitor. setManager moves the configuration between managers and forces a disable first.
 * Listeners hear of state changes after the object's lock is released.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.privilege.PrivilegeManager;

import java.util.concurrent.locks.Lock;

public abstract class ServerMonitorConfiguration
{
	public abstract String getHost();
	protected abstract ServerMonitor createMonitor()
	throws Exception;
	public boolean isAdvancedCapable()
	{
		return false;
	}
	public void setAdvancedMode(boolean b)
	{
		Debug.log.out("ServerMonitorConfiguration - tried to setAdvancedMode on an unsupported monitor.");
	}
	public boolean getAdvancedMode()
	{
		return false;
	}
	abstract String getMonitorString();
	/**
	 * Enables this configuration, creating a {@link ServerMonitor} for it
	 * when background operation is enabled, otherwise only testing it.
	 * 
	 * @throws Exception Any exception that occurred while enabling the configuration.
	 * @throws ConcurrentEnableRequestException The enable request was cancelled
	 * because the configuration was concurrently disabled or exchanged with
	 * another manager (e.g., a configuration file was reloaded).
	 * @throws IllegalStateException The configuration is not associated with a
	 * manager.
	 */
	public void enable()
	throws Exception
	{
		if(DEBUG_ENABLE)
			{ Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") enabling configuration"); }
		ServerMonitorConfigurationManager manager;
		synchronized(this)
		{
			// The manager is read under this object's lock and then used without it, because the
			// background lock must be taken before this object is locked again.
			manager = _manager;
			if(manager == null)
				{ throw new IllegalStateException("Configuration is unmanaged"); }
			if(isEnabled())
				{ return; }
		}
		Lock background_lock = manager.getBackgroundOperationLock();
		background_lock.lockInterruptibly();
		try
		{
			boolean createmonitor = manager.isBackgroundOperationEnabled();
			synchronized(this)
			{
				// Rechecks are made after the background lock is acquired, because a concurrent
				// setManager or enable may have run while waiting.
				if(manager != _manager)
					{ throw new ConcurrentEnableRequestException("Configuration removed during enable request"); }
				if(isEnabled())
					{ return; }
				if(createmonitor)
				{
					enableMonitor();
				}
				else
				{
					testEnable();
				}
				// The flag is set only when enableMonitor or testEnable returned without throwing.
				_enabled = true;
			}
		}
		finally
		{
			background_lock.unlock();
		}
		if(DEBUG_ENABLE)
			{ Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") enabled configuration"); }
		manager._listener.configurationStateChanged(this);
	}
	synchronized void enableMonitor()
	throws Exception
	{
		if(_monitor != null)
			{ return; }
		// Creating a monitor needs at least one privilege set, otherwise an exception is thrown.
		if(PrivilegeManager.getInstance().getNumberPrivilegeSets() == 0)
			{ throw new Exception("Pro Feature: Real-time Server Monitoring requires a professional license. The Free Edition supports local load testing up to 500 concurrent users. Upgrade to Pro for comprehensive server performance monitoring during load tests."); }
		if(DEBUG_ENABLE)
			{ Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") creating monitor"); }
		final ServerMonitorManager monitor_manager = _manager.getMonitorManager();
		final ServerMonitor monitor = createMonitor();
		// The monitor is stored only after the manager accepts it, so a failed registration leaves
		// _monitor null and the call can be retried.
		monitor_manager.enable(monitor);
		_monitor = monitor;
		if(DEBUG_ENABLE)
			{ Debug.log.out("ServerMonitorConfiguration.enableMonitor("+getHost()+") created monitor"); }
	}
	public synchronized ServerMonitor getMonitor()
	{
		return _monitor;
	}
	protected abstract void testEnable()
	throws Exception;
	/**
	 * Disables the monitor, if it is enabled, by removing it from the monitor manager and setting it
	 * to <code>null</code>.
	 */
	public void disable()
	{
		forceDisabled();
	}
	protected void forceDisabled()
	{
		ServerMonitorConfigurationManager manager;
		synchronized(this)
		{
			// Listeners are notified only when the state actually changes from enabled to
			// disabled.
			if(!isEnabled())
				{ return; }
			manager = _manager;
			disableMonitor();
			_enabled = false;
		}
		manager._listener.configurationStateChanged(this);
	}
	synchronized void disableMonitor()
	{
		ServerMonitor monitor = _monitor;
		if(monitor==null)
			{ return; }
		_monitor = null;
		_manager.getMonitorManager().disable(monitor);
	}
	public final boolean isEnabled()
	{
		return _enabled;
	}
	void setManager(ServerMonitorConfigurationManager manager)
	{
		ServerMonitorConfigurationManager oldman;
		synchronized(this)
		{
			// Assigning the current manager again does nothing. Otherwise the configuration is
			// disabled under the old manager before the swap, and it is removed from the old
			// manager only after this object's lock is released.
			if(_manager == manager)
				{ return; }
			forceDisabled();
			oldman = _manager;
			_manager = manager;
		}
		if(oldman != null)
			{ oldman.removeConfiguration(this); }
	}
	synchronized ServerMonitorConfigurationManager getManager()
	{
		return _manager;
	}
	public abstract ServerMonitorType getServerMonitorType();
	private ServerMonitor _monitor = null;
	/**
	 * The flag is volatile so isEnabled can read it without synchronization.
	 */
	private volatile boolean _enabled = false;
	private ServerMonitorConfigurationManager _manager = null;
    public static boolean DEBUG_ENABLE = DebugProperties.getDebugState("ServerMonitorConfiguration.enable");
}
