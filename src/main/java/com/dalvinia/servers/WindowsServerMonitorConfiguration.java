package com.dalvinia.servers;

import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.WindowsMonitor;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Monitors a Windows server directly through its performance counters (PDH), with no agent
 * installed on it. Only a Windows controller can do this.
 */
public class WindowsServerMonitorConfiguration extends ServerMonitorConfiguration
{
	public WindowsServerMonitorConfiguration(InetAddress address)
	{
		if (address == null) throw new NullPointerException();
		_address = address;
	}

	/** Restores a configuration from its monitor string, the host name. */
	WindowsServerMonitorConfiguration(String host) throws UnknownHostException
	{
		this(InetAddress.getByName(host));
	}

	@Override
	protected ServerMonitor createMonitor() throws Exception
	{
		return new WindowsServerMonitor(this, getManager().getMonitorManager().getMonitorPool().getWindowsMonitor(_address));
	}

	@Override
	protected void testEnable() throws Exception
	{
		ServerMonitor monitor = createMonitor();
		monitor.disable();
	}

	@Override
	public String getHost()
	{
		return _address.getHostName();
	}

	@Override
	String getMonitorString()
	{
		return getHost();
	}

	public InetAddress getAddress()
	{
		return _address;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof WindowsServerMonitorConfiguration))
			return false;
		return _address.equals(((WindowsServerMonitorConfiguration) o)._address);
	}

	@Override
	public int hashCode()
	{
		return _address.hashCode();
	}

	@Override
	public ServerMonitorType getServerMonitorType()
	{
		return ServerMonitorType.WINDOWS_DIRECT;
	}

	/** A server monitor that reads a pooled PDH monitor of the host. */
	static class WindowsServerMonitor extends ServerSpmMonitor<WindowsMonitor>
	{
		WindowsServerMonitor(WindowsServerMonitorConfiguration config, WindowsMonitor monitor)
		{
			super(config, monitor);
		}

		@Override
		protected void closePerformanceMonitor() throws PerformanceMonitorException
		{
			_manager.getMonitorPool().closeMonitor(_performance_monitor);
		}
	}

	private final InetAddress _address;
}
