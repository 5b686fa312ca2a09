/*
 * Resolves hostnames through InetAddress, maps the name "localproxy" to the local host, and can
 * drop IPv6 addresses from the results. Whether to filter is fixed at construction from the IPv6
 * filter setting. When that setting is null, filtering is turned on only if a socket cannot be
 * bound to the IPv6 loopback address.
 */
package com.dalvinia.net.hostname;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;

import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.BitSet;

/**
 * Provides network hostname resolution.  The filter IPv6 state is established on creation.
 */
public class NetworkHostnameResolver implements HostnameResolver, Serializable
	{
	public NetworkHostnameResolver()
		{
		final Boolean filter_ip6_instruction = SystemProperties.getInstance().getFilterIp6Addresses() ;
		_filter_ip6 = (filter_ip6_instruction != null) ? filter_ip6_instruction : !testIp6() ;
		}

		@Override
	public InetAddress getAddress (final String hostname) throws UnknownHostException
		{
		// The match is exact and case-sensitive, so "LocalProxy" goes to normal lookup.
		if (hostname.equals (LOCAL_PROXY)) return InetAddress.getLocalHost() ;

		InetAddress address = InetAddress.getByName (hostname) ;
		// All addresses are fetched only when the first one is IPv6. filter never empties a
		// non-empty array, so the first remaining address is returned.
		if (_filter_ip6)
			{
			if (address instanceof Inet6Address)
				{
				InetAddress[] addresses = filter (InetAddress.getAllByName (hostname)) ;
				if (addresses.length > 0) return addresses[0] ;
				}
			}

		return address ;
		}

		@Override
	public InetAddress[] getAddresses (final String hostname) throws UnknownHostException
		{
		if (hostname.equals (LOCAL_PROXY))
			{
			final InetAddress java_resolved_address = InetAddress.getLocalHost() ;
			return new InetAddress[] { java_resolved_address } ;
			}

		InetAddress[] addresses = InetAddress.getAllByName (hostname) ;
		if (_filter_ip6) addresses = filter (addresses) ;
		return addresses ;
		}

	private static InetAddress[] filter (InetAddress[] addresses)
		{
		if (addresses.getClass() != InetAddress[].class) return addresses ; // Arrays of other runtime types are left untouched
		// IPv6 entries are removed only when both families are present; an all-IPv6 or all-IPv4
		// array is returned as it is. Example: [v6, v6, v4, v6] marks indices 0, 1 and 3, leaving
		// [v4].
		boolean only_ip6 = true, only_ip4 = true ;
		BitSet ip6_only = null ;
		for (int index = 0 ; index < addresses.length ; index++)
			{
			if (addresses[index] instanceof Inet6Address)
				{
				only_ip4 = false ;
				if (!only_ip6)
					{
					if (ip6_only == null) ip6_only = new BitSet (addresses.length) ;
					ip6_only.set (index) ;
					}
				}
			else
				{
				only_ip6 = false ;
				if (!only_ip4 && (ip6_only == null))
					{
					ip6_only = new BitSet (addresses.length) ;
					// Marks retroactively the IPv6 entries seen before the first IPv4 address.
					ip6_only.set (0,index) ;
					}
				}
			}

		if (ip6_only != null) addresses = ArrayUtils.removeIndices (addresses, ip6_only) ;
		return addresses ;
		}

	/**
	 * Only a successful probe is remembered, so after a failure each new instance probes again.
	 */
	private static boolean SYSTEM_SUPPORTS_IP6 = false ;
	private static synchronized boolean testIp6()
		{
		if (SYSTEM_SUPPORTS_IP6) return true ;
		try
			{
			SocketChannel channel = SocketChannel.open() ;
			try { channel.socket().bind (new InetSocketAddress ("::1", 0)) ; }
			finally { channel.close() ; }
			}
		catch (Exception e)
			{
			// NO-OP ; this is not an error condition, but an indication that IP6 is unavailable
			return false ;
			}
		SYSTEM_SUPPORTS_IP6 = true ;
		return true ;
		}

	private final boolean _filter_ip6 ;
	public static final String LOCAL_PROXY = "localproxy" ;

	private static final long serialVersionUID = 3220270056315882000L ;
	}
