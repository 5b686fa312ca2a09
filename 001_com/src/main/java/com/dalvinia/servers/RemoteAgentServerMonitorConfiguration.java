/*
 * Holds the connection settings for a server monitored through a remote agent: the host name, the
 * port, a resolved or unresolved socket address, and an optional proxy. A configuration is built
 * either from parts or by parsing the string that getMonitorString produces, so the two
 * round-trip. Depending on the base class, enabling either validates the agent application and
 * fetches its control, or creates a RemoteAgentServerMonitor. Advanced mode selects the monitor
 * type and restarts an enabled monitor when it changes.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.util.Version;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration implements RemoteAgentConfiguration {
	public RemoteAgentServerMonitorConfiguration(String hostname, int port, Proxy proxy) {
		_host_name = hostname;

		if(proxy == null) {
			throw new NullPointerException("proxy");
		}

		// _proxy must be assigned before createAddress, which reads it to decide whether to
		// resolve the host.
		_proxy = proxy;

		assert _host_name != null;
		_address = createAddress(hostname, port);
	}

	public RemoteAgentServerMonitorConfiguration(InetSocketAddress address, Proxy proxy) {
		_host_name = address.getHostName();
		_address = address;
		if(proxy == null) {
			throw new NullPointerException("proxy");
		}
		_proxy = proxy;
	}

	/**
	 * Parses "host:port" with an optional ",proxy=TYPE,proxyhost:proxyport" suffix. For
	 * "srv:8080,proxy=SOCKS,gw:1080" the proxy is SOCKS to gw:1080, and the remaining "srv:8080"
	 * gives host "srv" and port 8080.
	 */
	RemoteAgentServerMonitorConfiguration(String config) throws RuntimeException {
		Matcher matcher = PROXY_MATCH.matcher(config);
		if(matcher.find()) {
			config = config.substring(0, matcher.start());
			InetSocketAddress addy = new InetSocketAddress(matcher.group(2), Integer.parseInt(matcher.group(3)));
			_proxy = new Proxy(Proxy.Type.valueOf(matcher.group(1)), addy);
		} else {
			_proxy = Proxy.NO_PROXY;
		}

		// Splitting at the last colon keeps a host that contains colons whole; a string with no
		// colon makes substring throw.
		int colon = config.lastIndexOf(':');
		_host_name = config.substring(0, colon);
		_address = createAddress(_host_name, Integer.parseInt(config.substring(colon + 1)));
	}

	/**
	 * A direct connection resolves the host immediately, while a proxied one keeps the address
	 * unresolved so no local lookup is made.
	 */
	private InetSocketAddress createAddress(String host, int port) {
		if(_proxy.type() == Proxy.Type.DIRECT) {
			return new InetSocketAddress(host, port);
		}

		return InetSocketAddress.createUnresolved(host, port);
	}

	@Override
	protected ServerMonitor createMonitor() throws Exception {
		return new RemoteAgentServerMonitor(this);
	}

	@Override
	public String getHost() {
		return _host_name;
	}

	public int getPort() {
		return _address.getPort();
	}

	public Proxy getProxy() {
		return _proxy;
	}

	@Override
	public String getDisplayName() {
		return getHost();
	}

	@Override
	String getMonitorString() {
		String result = getHost() + ":" + _address.getPort();
		SocketAddress proxyaddy = _proxy.address();
		if(proxyaddy instanceof InetSocketAddress) {
			InetSocketAddress iproxyaddy = (InetSocketAddress) proxyaddy;
			result += ",proxy=" + _proxy.type().name() + "," + iproxyaddy.getHostName() + ":" + iproxyaddy.getPort();
		}
		return result;
	}

	@Override
	protected void testEnable() throws RemoteException, NotBoundException, MonitorValidationException {
		RemoteAgentServerMonitor.validateApplication(this);

		// Result unused; the call fails if the agent control cannot be obtained
		ServerMonitorAgent.getAgentControl(this);
	}

	void setVersion(Version version) {
		_version = version;
	}

	public Version getVersion() {
		return _version;
	}

	public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
		return ServerMonitorAgent.getAgentControl(this);
	}

	/**
	 * Configurations match on equal socket addresses, or on case-insensitively equal host names
	 * with the same port, so a resolved and an unresolved address for one host still compare
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == this)
			return true;
		if(!(o instanceof RemoteAgentServerMonitorConfiguration))
			return false;

		RemoteAgentServerMonitorConfiguration that = (RemoteAgentServerMonitorConfiguration) o;
		return this._address.equals(that._address) ||
				(this._host_name.equalsIgnoreCase(that._host_name) && this._address.getPort() == that._address.getPort());
	}

	/**
	 * Hashing only the class name and port keeps equal configurations, which always share a port,
	 * on the same hash.
	 */
	@Override
	public int hashCode() {
		return this.getClass().getName().hashCode() + _address.getPort();
	}

	/**
	 * The flag records the requested state before the base call, so it stays set even if enabling
	 * throws.
	 */
	@Override
	public void enable() throws Exception {
		_autoenable = true;
		super.enable();
	}

	@Override
	public void disable() {
		_autoenable = false;
		super.disable();
	}

	public boolean getAutoEnable() {
		return _autoenable;
	}

	void setAutoEnable(boolean autoenable) {
		_autoenable = autoenable;
	}

	public InetSocketAddress getAddress() {
		return _address;
	}

	public boolean isAdvancedCapable() {
		return true;
	}

	public boolean getAdvancedMode() {
		return _advanced_mode;
	}

	/**
	 * Changing the mode on an enabled configuration disables and re-enables it so the monitor is
	 * rebuilt with the new monitor type; a failure there is only logged.
	 */
	public void setAdvancedMode(boolean b) {
		boolean changed = b != _advanced_mode;
		_advanced_mode = b;
		if(isEnabled() && changed) {
			try {
				disable();
				enable();
			} catch(Exception e) {
				com.aldelix.util.Debug.log.out("RemoteAgentServerMonitorConfiguration - ", e);
			}
		}
	}

	public ServerMonitorType getServerMonitorType() {
		return (_advanced_mode ? ServerMonitorType.WP_ADVANCED : ServerMonitorType.WP_BASIC);
	}

	private volatile boolean _autoenable = true;
	private volatile Version _version = null;
	final InetSocketAddress _address;

	private final String _host_name;
	private boolean _advanced_mode = true;

	private final Proxy _proxy;

	private static final Pattern PROXY_MATCH = Pattern.compile(",proxy=(\\w+),(\\p{Graph}*):(\\d+)");
}
