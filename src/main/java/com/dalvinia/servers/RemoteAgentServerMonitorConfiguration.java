/*
 * Configures a monitor that reaches a remote agent by host, port and an optional proxy.
 * getMonitorString writes the configuration as text, and the package-private string constructor
 * parses that text back. Enabling sets auto-enable and disabling clears it. Advanced mode selects
 * the monitor type, and changing it while the configuration is enabled restarts the configuration.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.aldelix.trainer.controller.engines.EngineVersion;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration implements RemoteAgentConfiguration
{
	/**
	 * The proxy must be assigned before createAddress, which reads _proxy to decide whether to
	 * resolve the host.
	 */
	public RemoteAgentServerMonitorConfiguration(String hostname, int port, Proxy proxy)
	{
		_host_name = hostname;
		if(proxy == null)
			{ throw new NullPointerException("proxy"); }
		_proxy = proxy;
		assert(_host_name!=null);
		_address = createAddress(hostname, port);
	}
	/** A directly connected agent. */
	public RemoteAgentServerMonitorConfiguration(InetSocketAddress address)
	{
		this(address, Proxy.NO_PROXY);
	}
	public RemoteAgentServerMonitorConfiguration(InetSocketAddress address, Proxy proxy)
	{
		_host_name = address.getHostName();
		_address = address;
		if(proxy == null)
			{ throw new NullPointerException("proxy"); }
		_proxy = proxy;
	}
	/**
	 * Parses the getMonitorString format. Example: "srv:8080,proxy=HTTP,gw:3128" gives an HTTP
	 * proxy at gw:3128, host "srv" and port 8080. The host is split at the last colon. A missing
	 * colon, a non-numeric port or an unknown proxy type throws a runtime exception.
	 */
	RemoteAgentServerMonitorConfiguration(String config)
	throws RuntimeException
	{
		Matcher matcher = PROXY_MATCH.matcher(config);
		if(matcher.find())
		{
			config = config.substring(0, matcher.start());
			InetSocketAddress addy = new InetSocketAddress(matcher.group(2), Integer.parseInt(matcher.group(3)));
			_proxy = new Proxy(Proxy.Type.valueOf(matcher.group(1)), addy);
		}
		else
			{ _proxy = Proxy.NO_PROXY; }
		int colon = config.lastIndexOf(':');
		_host_name = config.substring(0, colon);
		_address = createAddress(_host_name, Integer.parseInt(config.substring(colon+1)));
	}
	private InetSocketAddress createAddress(String host, int port)
	{
		// Direct connections resolve the host now. Behind a proxy the address stays unresolved, so
		// the proxy resolves it.
		if(_proxy.type() == Proxy.Type.DIRECT)
			{ return new InetSocketAddress(host, port); }
		// If a proxy is being used, this cannot be resolved immediately.
		return InetSocketAddress.createUnresolved(host, port);
	}
	protected ServerMonitor createMonitor()
	throws Exception
	{
		return new RemoteAgentServerMonitor(this);
	}
	public String getHost()
	{
		return _host_name;
	}
	public int getPort()
	{
		return _address.getPort();
	}
	public Proxy getProxy()
	{
		return _proxy;
	}
	public String getDisplayName()
	{
		return getHost();
	}
	String getMonitorString()
	{
		// The proxy suffix is added only when the proxy address is an InetSocketAddress, so
		// NO_PROXY yields just "host:port".
		String result = getHost()+":"+_address.getPort();
		SocketAddress proxyaddy = _proxy.address();
		if(proxyaddy instanceof InetSocketAddress)
		{
			InetSocketAddress iproxyaddy = (InetSocketAddress)proxyaddy;
			result += ",proxy="+_proxy.type().name()+","+iproxyaddy.getHostName()+":"+iproxyaddy.getPort();
		}
		return result;
	}
	protected void testEnable()
	throws RemoteException, NotBoundException, MonitorValidationException
	{
		// Any validation or lookup exception propagates, so the base enable never sets the enabled
		// flag.
		RemoteAgentServerMonitor.validateApplication(this);
		ServerMonitorAgent.getAgentControl(this);
	}
	void setVersion(EngineVersion version)
	{
		_version = version;
	}
	public EngineVersion getVersion()
	{
		return _version;
	}
	public IAgentApplication getApplicationControl()
	throws RemoteException, NotBoundException
	{
		return ServerMonitorAgent.getAgentControl(this);
	}
	@Override
	public boolean equals(Object o)
	{
		if(o == this)
			{ return true; }
		if(!(o instanceof RemoteAgentServerMonitorConfiguration))
			{ return false; }
		RemoteAgentServerMonitorConfiguration that = (RemoteAgentServerMonitorConfiguration)o;
		// Two configurations are equal if their addresses are equal, or if their host names match
		// ignoring case and their ports match. That covers a resolved and an unresolved address
		// for the same host.
		if(!_address.equals(that._address) && 
		   (!_host_name.equalsIgnoreCase(that._host_name) ||
		    _address.getPort() != that._address.getPort()))
			{ return false; }
		return true;
	}
	@Override
	public int hashCode()
	{
		// Only the class name and the port are hashed, which keeps the hash consistent with equals
		// because equal configurations always share a port.
		return getClass().getName().hashCode() + _address.getPort();
	}
	@Override
	public void enable()
	throws Exception
	{
		// When user requests manual enable, automatically enable at
		// startup.
		_autoenable = true;
		super.enable();
	}
	@Override
	public void disable()
	{
		_autoenable = false;
		super.disable();
	}
	public boolean getAutoEnable()
	{
		return _autoenable;
	}
	void setAutoEnable(boolean autoenable)
	{
		_autoenable = autoenable;
	}
	public InetSocketAddress getAddress()
	{
		return _address;
	}
	@Override
	public boolean isAdvancedCapable()
	{
		return true;
	}
	@Override
	public boolean getAdvancedMode()
	{
		return _advanced_mode;
	}
	@Override
	public void setAdvancedMode(boolean b)
	{
		// XOR is true only when the new value differs from the old. A restart goes through disable
		// and then enable, so _autoenable ends true. If enable fails, the error is logged and the
		// configuration stays disabled.
		final boolean changed = b ^ _advanced_mode;
		_advanced_mode = b;
		
		if(isEnabled() && changed)
		{
			try {
				disable();
				enable();
			} catch (Exception e) {
				Debug.log.out("RemoteAgentServerMonitorConfiguration - ", e);
			}
		}
	}
	@Override
	public ServerMonitorType getServerMonitorType()
	{
		// The monitor type is read from the current mode on each call.
		return _advanced_mode ? ServerMonitorType.WP_ADVANCED : ServerMonitorType.WP_BASIC;
	}
	private volatile boolean _autoenable = true;
	private volatile EngineVersion _version = null;
	final InetSocketAddress _address;
	private final String _host_name;
	private boolean _advanced_mode = true;
	private final Proxy _proxy;
	/**
	 * The groups capture the proxy type name, the proxy host as printable non-space characters,
	 * and the port digits.
	 */
	private static final Pattern PROXY_MATCH = Pattern.compile(",proxy=(\\w+),(\\p{Graph}*):(\\d+)");
}
