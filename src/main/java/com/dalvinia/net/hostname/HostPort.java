package com.dalvinia.net.hostname;

import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

/**
 * HostPort ties together a hostname and port. To build one from a "host:port"
 * string, HostPort.parse() should be used.
 */
public final class HostPort implements Comparable<HostPort>, Serializable
{
	/** 
	 * Both the hostname and the port are validated.
	 * 
	 * @param host is a string host name
	 * @param port is an integer IP port
	 * @throws IllegalArgumentException if the port is out of range.
	 * @throws InvalidHostnameException if the host is not properly provided
	 */
	public HostPort(final String host, final int port) throws InvalidHostnameException
	{
		this(Hostname.parse(host), port);
	}

	/** 
	 * The port is validated.
	 * If your input is a "host:port" string,
	 * HostPort.parse() should be used.
	 * 
	 * @param host is a parsed host name
	 * @param port is an integer IP port
	 * @throws IllegalArgumentException if the port is out of range.
	 */
	public HostPort(final Hostname host, final int port)
	{
		_hostname = host;
		// The punycode string is the serialized form. The transient Hostname is rebuilt from it by
		// getHostName.
		_hostname_string = host.getPunycodeValue();
		
		if (!Utils.checkBoundries(0, port, 0xffff))
			throw new IllegalArgumentException("Invalid port: " + port);
		_port = port;
	}

	private String toString(final String hostname)
	{
		// store some bytes with a StringBuilder.
		final StringBuilder buf = new StringBuilder();
		// if the string contains a colon but it isn't formatted in brackets,
		// we need to add some.
		if ((hostname.indexOf(':') < 0)
				|| ((hostname.length() >= 3) 
						&& (hostname.charAt(0) == '[') 
						&& (hostname.charAt(hostname.length()-1) == ']'))
		)
			buf.append(hostname);
		else
		{
			buf.append('[');
			buf.append(hostname);
			buf.append(']');
		}
		buf.append(':');
		buf.append(_port);

		return buf.toString();
	}

	/**
	 * @return a copy of the instance data using non-unicode characters 
	 * for all encoded domain names.
	 */
	public String getPunycodeString()
	{
		return toString(getHostName().getPunycodeValue());
	}

	/**
	 * @return a copy of the instance data using unicode characters for all
	 * encoded domain names.
	 */
	public String getDisplayString()
	{
		return toString(getHostName().getDisplayName());
	}
	
	/**
	 * @return a non-unicode version of this class as a string.
	 */
	@Override
	public String toString()
	{
		return toString(_hostname_string);
	}

	/**
	 * @return true if obj "equals" the current instance.
	 */
	@Override
	public boolean equals(final Object obj)
	{
		if (obj == this)
			return true;

		if (!(obj instanceof HostPort))
			return false;

		final HostPort that = (HostPort) obj;
		// Goes through getHostName because the field is null after deserialization. Hostname
		// equality ignores case, so "Host" and "host" on the same port are equal.
		return (_port == that._port) && (this.getHostName().equals(that.getHostName()));
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals because Hostname.hashCode lowercases the name.
		return HostPort.class.hashCode() ^ (getHostName().hashCode() + _port);
	}

	/**
	 * Sorts by hostname, then by port.
	 */
	@Override
	public int compareTo(final HostPort other)
	{
		int cmp = getHostName().compareTo(other.getHostName());
		if (cmp == 0)
			cmp = _port - other._port;
		return cmp;
	}

	public InetSocketAddress toSocketAddress(final HostnameResolver resolver, final boolean resolve) throws UnknownHostException
	{
		return getHostName().toSocketAddress(resolver, _port, resolve);
	}

	public Set<InetSocketAddress> toAllSocketAddresses(final HostnameResolver resolver)
	{
		return getHostName().toAllSocketAddresses(resolver, _port);
	}

	/**
	 * Synchronized so that the Hostname rebuilt lazily after deserialization is published safely
	 * to other threads.
	 */
	public synchronized Hostname getHostName()
	{
		// the hostname is transient, so it is rebuilt after deserialization
		if (_hostname == null)
			_hostname = Hostname.parse(_hostname_string);
		return _hostname;
	}

	public int getPort()
	{
		return _port;
	}
	
	// static methods

	/**
	 * Parses a host/port string.
	 * 
	 * @param hostport host:port
	 * @return an instance of HostPort
	 * @throws IllegalArgumentException if no port separator is present or the port is out of range
	 * @throws InvalidHostnameException the host must be a valid hostname
	 * @throws NumberFormatException Host:port format requires a numeric port
	 */
	public static HostPort parse(final String hostport)
	{
		// Splits at the last colon so that "[a:b]:80" keeps its colons in the host part. An
		// unbracketed "a:b" is split inside the host, and "b" must then parse as the port.
		final int sep = hostport.lastIndexOf(':');
		if (sep < 0)
			throw new IllegalArgumentException("no port");

		return new HostPort(hostport.substring(0, sep), Integer.parseInt(hostport.substring(sep + 1)));
	}

	// data members
	private final String _hostname_string;
	private transient Hostname _hostname;
	private final int _port;

	private static final long serialVersionUID = 1;
}
