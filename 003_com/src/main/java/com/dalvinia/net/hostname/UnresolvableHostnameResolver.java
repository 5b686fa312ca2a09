/*
 * Resolver that resolves nothing: both lookups throw UnknownHostException naming the host. It
 * serves as the parent of single-entry tables, so a name missing from such a table fails instead
 * of reaching the network.
 */
package com.dalvinia.net.hostname;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class UnresolvableHostnameResolver implements HostnameResolver
	{
	public InetAddress getAddress (final String hostname) throws UnknownHostException
		{ throw new UnknownHostException (hostname) ; }

	public InetAddress[] getAddresses (final String hostname) throws UnknownHostException
		{ throw new UnknownHostException (hostname) ; }

	public static final UnresolvableHostnameResolver INSTANCE = new UnresolvableHostnameResolver() ;
	}
