/*
 * Configures monitoring of one server through a remote agent reached at a host and port, and
 * creates a RemoteAgentServerMonitor from itself. Before enabling, testEnable validates the
 * application and opens an agent connection, so an unreachable agent fails the enable. Enable and
 * disable also record an auto-enable flag. Switching advanced mode on an enabled configuration
 * disables and re-enables it, so the monitor type follows the new mode.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.controller.engines.EngineVersion;
import com.aldelix.util.Debug;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.ServerMonitorAgent;

import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public class RemoteAgentServerMonitorConfiguration extends ServerMonitorConfiguration {
public RemoteAgentServerMonitorConfiguration(final String hostName, final int port) {
	this._host_name = hostName;
	this._address = new InetSocketAddress(hostName, port);
	assert this._host_name != null;
}

public RemoteAgentServerMonitorConfiguration(final InetSocketAddress address) {
	this._host_name = address.getHostName();
	this._address = address;
}

/**
 * Splits at the last colon, so "db1:8080" gives host "db1" and port 8080. With no colon,
 * lastIndexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException, and a
 * non-numeric port throws NumberFormatException.
 */
RemoteAgentServerMonitorConfiguration(final String hostAndPort)
	throws RuntimeException {
	final int	port_index = hostAndPort.lastIndexOf(':');

	this._host_name = hostAndPort.substring(0, port_index);
	this._address = new InetSocketAddress(this._host_name,
		Integer.parseInt(hostAndPort.substring(port_index + 1)));
}

@Override protected ServerMonitor createMonitor() throws Exception {
	return (new RemoteAgentServerMonitor(this));
}

@Override
public String getHost() {
	return (this._host_name);
}

@Override
String getMonitorString() {
	return (getHost() + ':' + this._address.getPort());
}

@Override
@SuppressWarnings("RedundantThrows")
protected void testEnable()
	throws RemoteException, NotBoundException, MonitorValidationException {
	// Validation runs first, so a validation failure throws before any connection is attempted.
	RemoteAgentServerMonitor.validateApplication(this);
	ServerMonitorAgent.getAgentControl(this._address);	// Make sure we can connect to agent
}

void setVersion(final EngineVersion version) {
	this._version = version;
}

public EngineVersion getVersion() {
	return (this._version);
}

public IAgentApplication getApplicationControl() 
	throws RemoteException, NotBoundException {
	return (ServerMonitorAgent.getAgentControl(this._address));
}

@Override
public boolean equals(final Object object) {
	if (object == this) {
		return (true);
	}
	if (!(object instanceof RemoteAgentServerMonitorConfiguration)) {
		return (false);
	}

	final RemoteAgentServerMonitorConfiguration	config = 
		(RemoteAgentServerMonitorConfiguration) object;

	// Equal if the addresses match, or if the host names match
	// (ignoring case) and the port numbers match.

	return (this._address.equals(config._address) ||
		(this._host_name.equalsIgnoreCase(config._host_name) &&
		(this._address.getPort() == config._address.getPort())));
}

@Override
public int hashCode() {
	// The hash uses only the class name and the port, because both equality rules need equal
	// ports; host-name case differences cannot split equal objects into different buckets.
	return (getClass().getName().hashCode() + this._address.getPort());
}

@Override public void enable() throws Exception {
	// The flag is set before super.enable, so it stays true even if enabling throws.
	this._autoenable = true;
	super.enable();
}

@Override public void disable() {
	this._autoenable = false;
	super.disable();
}

public boolean getAutoEnable() {
	return (this._autoenable);
}

void setAutoEnable(final boolean autoEnable) {
	this._autoenable = autoEnable;
}

public InetSocketAddress getAddress() {
	return (this._address);
}

@Override
public ServerMonitorType getServerMonitorType() {
	return (this._advanced_mode ? ServerMonitorType.WP_ADVANCED :
		ServerMonitorType.WP_BASIC);

}

@Override
public boolean isAdvancedCapable() {
	return (true);
}

@Override
public boolean getAdvancedMode() {
	return (this._advanced_mode);
}

@Override
public void setAdvancedMode(final boolean advancedMode) {
	// The change is computed before assignment, because the assignment would erase the comparison.
	final boolean	mode_changed = (advancedMode != this._advanced_mode);

	this._advanced_mode = advancedMode;
	if (isEnabled() && mode_changed) {
		try {
			// Going through this class's disable and enable leaves _autoenable true. An exception
			// is only logged, so the configuration can be left disabled.
			disable();
			enable();
		} catch (Exception e) {
			Debug.log.out("RemoteAgentServerMonitorConfiguration - ", e);
		}
	}
}

/**
 * Starts true, so a new configuration counts as auto-enabled until disable or setAutoEnable clears
 * it.
 */
private volatile boolean _autoenable = true;
private volatile EngineVersion _version = null;
final InetSocketAddress _address;
private final String _host_name;
private boolean _advanced_mode = true;
}
