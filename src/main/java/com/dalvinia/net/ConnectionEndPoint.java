package com.dalvinia.net;

import com.dalvinia.net.hostname.HostnameResolver;

/**
 * The end point of a connection: the name of the host that is connected to, and how its
 * address is found.
 *
 * @see DirectConnectionEndPoint
 * @see ProxyConnectionEndPoint
 */
public abstract class ConnectionEndPoint {

	/**
	 * @param hostname is the name of the host of the end point.
	 */
	protected ConnectionEndPoint(String hostname) {
		_hostname = hostname;
	}

	/** @return the name of the host of this end point. */
	public String getHostname() {
		return _hostname;
	}

	/** @return a resolver that gives the address a connection to this end point is made to. */
	public abstract HostnameResolver createDirectResolver();

	/** End points are equal when they are of the same class and name the same host. */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		String other = ((ConnectionEndPoint) obj)._hostname;
		return _hostname == null ? other == null : _hostname.equalsIgnoreCase(other);
	}

	@Override
	public int hashCode() {
		return _hostname == null ? 0 : _hostname.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return String.valueOf(_hostname);
	}

	private final String _hostname;
}
