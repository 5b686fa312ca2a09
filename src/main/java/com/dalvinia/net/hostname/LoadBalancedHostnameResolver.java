package com.dalvinia.net.hostname;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides load-balanced hostname resolution.  Uses an underlying <CODE>SharedCacheHostnameResolver</CODE> to provide the
 * initial address caches.  Uses <CODE>AddressCache.split()</CODE> to retrieve private copies of these caches that are
 * slowly divergent.
 */
public class LoadBalancedHostnameResolver extends CachingHostnameResolver
	{
	public LoadBalancedHostnameResolver (final SharedCacheHostnameResolver parent)
		{
		if (parent == null) throw new NullPointerException ("parent") ;
		_parent_resolver = parent ;
		_addresses = new HashMap<String, AddressCache> (4) ;
		}

	/**
	 * Private caches per hostname. Each starts where the shared cache's cursor was and is taken
	 * only once per hostname.
	 */
	protected AddressCache getCacheEntry (final String canonical_hostname) throws UnknownHostException
		{
		AddressCache cache = _addresses.get (canonical_hostname) ;
		if (cache == null)
			{
			SharedCacheHostnameResolver.SharedAddressCache shared_cache = _parent_resolver.getCacheEntry (canonical_hostname) ;
			// split advances the shared cursor, so successive private caches for a host start at
			// different addresses.
			cache = shared_cache.split() ;
			// Single-address entries come back as the shared cache itself and are not stored here;
			// they are fetched from the parent each time.
			if (cache != shared_cache) _addresses.put (canonical_hostname, cache) ;
			}
		return cache ;
		}

	private final SharedCacheHostnameResolver _parent_resolver ;
	private final Map<String, AddressCache> _addresses ;
	}
