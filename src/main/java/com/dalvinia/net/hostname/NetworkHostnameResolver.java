/*
 * Resolves each request with a fresh system lookup and caches nothing. It times the lookup,
 * reports the result count to listeners, and returns a new record stamped with the default TTL.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

/**
 * A Resolver that obtains hostnames directly from the network without buffering
 * the results.
 *
 */
public class NetworkHostnameResolver extends AbstractHostnameResolver
{

	/** A resolver whose records never expire (no time-to-live). */
	public NetworkHostnameResolver()
	{
		this(null);
	}

	public NetworkHostnameResolver(Duration default_ttl)
	{
		_default_ttl = default_ttl;
	}

	@Override
	protected HostnameRecord lookupRecord(String hostname, RecordType type,
			RefreshMode refresh) throws UnknownHostException, NoAddressException
	{
		HostnameRecord record = new HostnameRecord(resolve(hostname), _default_ttl);
		// The typed blocks of a newly built record are never null. An empty block, such as IPv6
		// for an IPv4-only host, means the name resolved but has no addresses of that type.
		if (record.peekAddresses(type).length == 0)
			throw new NoAddressException(hostname, type);
		return record;
	}

	private InetAddress[] resolve(String hostname) throws UnknownHostException
	{
		long start_time = System.nanoTime();
		try
		{
			InetAddress[] addys = InetAddress.getAllByName(hostname);
			fireResolutionCompleted(start_time, hostname, addys.length);
			return addys;
		}
		catch (UnknownHostException uhe)
		{
			// A failed lookup is still reported, with zero results, before the exception
			// propagates.
			fireResolutionCompleted(start_time, hostname, 0);
			throw uhe;
		}
	}

	private void fireResolutionCompleted(long start_time_NT, String name, int results)
	{
		long time_elapsed = System.nanoTime()-start_time_NT;
		// Always reported as IP_ANY because a single lookup returns both address families.
		dispatchNetworkResolutionCompleted(name, RecordType.IP_ANY, results, time_elapsed, TimeUnit.NANOSECONDS);
	}

	@Override
	public HostnameRecord getRecord(String hostname, RecordType type,
			RefreshMode refresh) throws UnknownHostException, NoAddressException
	{
			// The refresh mode is passed through, but lookupRecord does not use it.
			return lookupRecord(hostname, type, refresh);
	}
	
	private final Duration _default_ttl;
}
