package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Multi-host DNS address cache which allocates InetAddress objects from a fixed pool.
 */
public class SharedCacheHostnameResolver extends CachingHostnameResolver implements Serializable
	{
	/**
	 * The map is synchronized because split resolvers and load-balanced resolvers read it from
	 * several places.
	 */
	public SharedCacheHostnameResolver (final HostnameResolver parent)
		{ this (parent, Collections.synchronizedMap (new HashMap<String, SharedAddressCache> (20))) ; }

	private SharedCacheHostnameResolver (final HostnameResolver parent, final Map<String, SharedAddressCache> hosts)
		{
		if (parent == null) throw new NullPointerException ("resolver") ;
		_parent_resolver = parent ;

		if (hosts == null) throw new NullPointerException ("host map") ;
		_hosts = hosts ;
		}

	/*
	 * Synchronization behavior:
	 * When adding hosts to the table there is no way to ensure the object being added is the only such object and
	 * thus it is possible that multiple objects will be added.  This is not harmful, since multiple threads will be
	 * handling each hostname which means any performance effects will leverage any load-balancing gains.
	 */

	protected SharedAddressCache getCacheEntry (final String canonical_hostname) throws UnknownHostException
		{
		SharedAddressCache address_cache = _hosts.get (canonical_hostname) ;
		if (address_cache == null)
			{
			// On a miss the parent resolves the name. If it throws UnknownHostException, nothing
			// is cached and the exception propagates.
			address_cache = new SharedAddressCache (0, _parent_resolver.getAddresses (canonical_hostname)) ;
			_hosts.put (canonical_hostname, address_cache) ;
			}
		return address_cache ;
		}

	/**
	 * Merges the addresses into any existing entry, with the new ones first. Returns false,
	 * changing nothing, when no address could be converted.
	 */
	boolean addEntry (final String hostname, final Collection<InetAddress> addresses)
		{
		String lower_case_hostname = hostname.toLowerCase() ; // Canonicalize first
		List<InetAddress> renamed_addresses = convert (lower_case_hostname, addresses) ;
		if (renamed_addresses.isEmpty()) return false ;

		synchronized (_hosts)
			{
			int starting_index = 0 ;
			SharedAddressCache address_cache = _hosts.remove (lower_case_hostname) ;
			if (address_cache != null)
				{
				// Keeps the cursor on the same old address. For example, with 2 new addresses and
				// an old cursor of 1 over 3, index 3 is old[1] in the merged list of 5.
				starting_index = renamed_addresses.size() + address_cache._cursor ;
				Collections.addAll (renamed_addresses, address_cache._addresses) ;
				}
			_hosts.put (lower_case_hostname, new SharedAddressCache (starting_index, renamed_addresses)) ;
			}
		return true ;
		}

	private static List<InetAddress> convert (final String hostname, final Collection<InetAddress> addresses)
		{
		final List<InetAddress> renamed_addresses = new ArrayList<InetAddress> (addresses.size()) ;
		for (InetAddress host_entry : addresses)
			{
			// getByAddress attaches this hostname to the raw bytes, so the address reports the
			// hosts-file name.
			try { renamed_addresses.add (InetAddress.getByAddress (hostname, host_entry.getAddress())) ; }
			catch (UnknownHostException e)
				{ Debug.log.out ("SharedHostCache.addEntry - unable to rename entry "+host_entry, e) ; }
			}
		return renamed_addresses ;
		}

	/*
	 * Splitting all cache entries as a whole is a bit of a paradox.  The goal of splitting is to avoid simultaneous
	 * address allocation; but opposing this goal is the requirement that each address cache be independently allocated.
	 * This is accomplished by forcing a synchronization before splitting the entire cache causing a barrier that
	 * orders the individual allocations.
	 */
	SharedCacheHostnameResolver splitAll()
		{
		synchronized (_hosts)
			{
			// An empty cache has nothing to stagger, so the same resolver is shared.
			if (_hosts.isEmpty()) return this ; // nothing to split
			// The copy has its own map and the same parent, so hosts resolved later go only into
			// the map that resolved them.
			SharedCacheHostnameResolver split_resolver = new SharedCacheHostnameResolver (_parent_resolver) ;
			for (Map.Entry<String, SharedAddressCache> entry : _hosts.entrySet())
				split_resolver._hosts.put (entry.getKey(), entry.getValue().sharedSplit()) ;
			return split_resolver ;
			}
		}

	/**
	 * Resolves only this hostname. Other names reach UnresolvableHostnameResolver and throw before
	 * the immutable singleton map is ever written to.
	 */
	public static SharedCacheHostnameResolver createSingleEntryResolver (final String hostname,
		final InetAddress ... addresses)
		{
		final String lower_case_hostname = hostname.toLowerCase() ; // Canonicalize first
		final List<InetAddress> renamed_addresses = convert (lower_case_hostname, Arrays.asList (addresses)) ;
		final SharedAddressCache shared_cache = new SharedAddressCache (0, renamed_addresses) ;
		return new SharedCacheHostnameResolver (UnresolvableHostnameResolver.INSTANCE,
			Collections.singletonMap (lower_case_hostname, shared_cache)) ;
		}

	/**
	 * Synchronized address cache that is split by copying the address table
	 */
	static class SharedAddressCache extends AddressCache
		{
		/**
		 * The list is copied into an array that the entry and its splits then share.
		 */
		SharedAddressCache (final int starting_index, List<InetAddress> addresses)
			{ this (starting_index, addresses.toArray (new InetAddress[addresses.size()])) ; }

		SharedAddressCache (final int starting_index, InetAddress[] addresses)
			{ super (starting_index, addresses) ; }

		@Override
		synchronized InetAddress getAddress()
			{ return super.getAddress() ; }

		@Override
		synchronized void nextAddress()
			{ super.nextAddress() ; }

		/*
		 * Since this cache entry will be shared, the address table can be shared.  It is more efficient and
		 * still is totally safe since this table is guaranteed to be stable.
		 */
		AddressCache split()
			{
			// Single-address entries need no split
			if (_addresses.length <= 1) return this ;
			// The copy starts at the current cursor and the shared cursor then advances, so splits
			// over 3 addresses start at 0, 1, 2, 0.
			synchronized (this)
				{
				final AddressCache result = new AddressCache (_cursor,_addresses) ;
				nextAddress() ;
				return result ;
				}
			}

		SharedAddressCache sharedSplit()
			{
			// Single-address entries need no split
			if (_addresses.length <= 1) return this ;
			synchronized (this)
				{
				// The result is itself a synchronized cache sharing the same address array.
				final SharedAddressCache result = new SharedAddressCache (_cursor,_addresses) ;
				nextAddress() ;
				return result ;
				}
			}

		private static final long serialVersionUID = 495545585647910928L ;
		}

	private final Map<String, SharedAddressCache> _hosts ;
	private final HostnameResolver _parent_resolver ;

	private static final long serialVersionUID = 7793850476502568688L ;
	}
