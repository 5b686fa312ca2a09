/*
 * Wraps one IP address given as a literal so it can stand as a Hostname. Socket addresses are
 * built straight from it with no resolver, equality and hashing follow the address, and
 * isLiteralAddress tells whether text has IPv4 or IPv6 literal form.
 */
package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public final class LiteralAddress extends Hostname
{
	LiteralAddress(String host) throws UnknownHostException
	{
		super(host, host);
		InetAddress[] addys = InetAddress.getAllByName(host);
		// A name that yields several addresses is rejected, so only single-address input is
		// accepted.
		if (addys.length != 1)
			throw new UnknownHostException("Not literal host: " + host);
		_address = addys[0];
	}
	
	public LiteralAddress(InetAddress addy)
	{
		super(addy.getHostAddress(), addy.getHostAddress());
		_address = addy;
	}
	
	@Override
	public int compareTo(Hostname o)
	{
		// Ordering against other Hostname kinds is left to compareType.
		if (!(o instanceof LiteralAddress))
			return compareType(this, o);
		return com.dalvinia.util.InetAddressComparator.INSTANCE.compare(_address, ((LiteralAddress)o)._address);
	}
	
	@Override
	public InetSocketAddress toSocketAddress(HostnameResolver resolver,	int port, boolean resolve)
	{
		// The resolver and the resolve flag go unused; the port is simply attached to the stored
		// address.
		return new InetSocketAddress(_address, port);
	}
	
	@Override
	public java.util.Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver resolver, int port)
	{
		return java.util.Collections.singleton(new InetSocketAddress(_address, port));
	}
	
	public InetAddress getAddress()
	{
		return _address;
	}
	
	@Override
	public int hashCode()
	{
		return LiteralAddress.class.hashCode() ^ _address.hashCode();
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof LiteralAddress))
			return false;
		return _address.equals(((LiteralAddress)obj)._address);
	}
	
	static boolean isLiteralAddress(String text)
	{
		return IPV4_LITERAL.matcher(text).matches() ||
				IPV6_LITERAL1.matcher(text).matches() || IPV6_LITERAL2.matcher(text).matches();
	}
	
	private final InetAddress _address;
	
	private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	private static final Pattern IPV6_LITERAL1 = Pattern.compile("\\[[\\p{XDigit}:\\.]+(?:%\\w+)?\\]");
	/**
	 * Unbracketed IPv6 must contain a colon, as in "::1" or "fe80::1%eth0"; LITERAL1 accepts the
	 * bracketed form "[::1]".
	 */
	private static final Pattern IPV6_LITERAL2 = Pattern.compile("\\p{XDigit}*:[\\p{XDigit}:\\.]+(?:%\\w+)?");

}
