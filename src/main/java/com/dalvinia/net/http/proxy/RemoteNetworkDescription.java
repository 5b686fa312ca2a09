package com.dalvinia.net.http.proxy;

/**
 * Describes a remote network connection of the system.
 */
public class RemoteNetworkDescription {

	public RemoteNetworkDescription(String id, String name, String device_name, String device_type,
			boolean proxy_global, boolean vpn) {
		_id = id;
		_name = name;
		_device_name = device_name;
		_device_type = device_type;
		_proxy_global = proxy_global;
		_vpn = vpn;
	}

	public String getID() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	public String getDeviceName() {
		return _device_name;
	}

	public String getDeviceType() {
		return _device_type;
	}

	/** @return true when the proxy settings of the connection apply to all traffic while it is active. */
	public boolean isProxyGlobal() {
		return _proxy_global;
	}

	public boolean isVpn() {
		return _vpn;
	}

	@Override
	public String toString() {
		return _name + " (" + _device_name + ")";
	}

	private final String _id;
	private final String _name;
	private final String _device_name;
	private final String _device_type;
	private final boolean _proxy_global;
	private final boolean _vpn;
}
