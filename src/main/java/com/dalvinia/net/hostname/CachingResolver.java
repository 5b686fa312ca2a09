package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The caching resolver may maintain static records (set via setRecord()) or
 * dynamic records discovered by the parent resolver.
 * 
 * The caching resolver does not expose the caching mechanism.
 * 
 * The CachingResolver is the only resolver that may alter the DNS address lists.
 * 
 * CachingResolver has support for load balancing by rotating the address list
 * of a record each time the record is returned.
 * 
 * CachingResolver is thread safe.
 */
public class CachingResolver extends AbstractChainedResolver implements ChainedResolver
{
	/**
	 * 
	 * @param parent the resolver this resolver delegates to.
	 * @param loadbalancing rotate the address list of resolver records as they are
	 * returned to distribute work to multiple addresses.
	 * @param permitrefresh allows recorded values to be refreshed
	 * @param ttl_override the time to use when caching data, or null to keep the record's own.
	 */
	protected CachingResolver(final HostnameResolver parent, final boolean loadbalancing, final boolean permitrefresh, final Duration ttl_override)
	{
		super(parent);

		_rotate_on_export = loadbalancing;
		_permit_cache_refresh = permitrefresh;
		_ttl_override = ttl_override;
	}

	// instance methods

	public void setRecord(String hostname, final HostnameRecord record)
	{
		hostname = hostname.toLowerCase();
		// Replaces any record for the name, including one filled in from the parent.
		_cache.put(hostname, record);
	}

	public void reset()
	{
		_cache.clear();
	}

	private HostnameRecord openRecord(final String hostname)
	{
		// putIfAbsent makes racing threads share one record per name. The loser's empty record is
		// discarded. The record stays cached even if the lookup below fails.
		HostnameRecord record = _cache.get(hostname);
		if (record == null)
		{
			record = new HostnameRecord();
			final HostnameRecord discovered = _cache.putIfAbsent(hostname, record);
			if (discovered != null)
				record = discovered;
		}
		return record;
	}

	/**
	 * Open a hostname record. Callers should hold a monitor on the returned class
	 * only for the minimum amount of time necessary. This is not optional and it is
	 * not even optional for reads because we may refresh the data.
	 */
	@Override
	protected HostnameRecord lookupRecord(final String hostname, final RecordType type, final RefreshMode refresh) throws UnknownHostException, NoAddressException
	{
		final String punyhostname = hostname.toLowerCase();

		// first see if we are the authority for this name
		final HostnameRecord record = openRecord(punyhostname);

		// Starts true so that a failure before the check counts as having no usable data.
		boolean isinvalid = true;
		try
		{
			synchronized (record)
			{
				// if we have data, get it. If not, resort to lookup
				isinvalid = record.peekAddresses(type) == null;
				// The parent is queried while holding the record's monitor. Concurrent lookups of
				// the same name therefore wait for one query instead of each issuing their own.
				if (isinvalid || record.isExpired())
				{
					try
					{
						final HostnameRecord fresh = _parent_resolver.getRecord(punyhostname, type, refresh);
						final boolean changed = record.refreshFrom(fresh, _rotate_on_export, !_permit_cache_refresh);
						if (DEBUG_REFRESH && changed)
							Debug.log.out("CachingResolver - changed IP for " + punyhostname + " to " + Arrays.toString(record.getAddresses(type)));

						// The override is applied only after a successful refresh.
						if (_ttl_override != null)
							record.setTTL(_ttl_override);
					}
					catch (final RefreshDeniedException rde)
					{
						// we could not refresh the record, so make sure to remember
						// not to refresh it prematurely
						record.setTTL(null);
						// Rethrown so the outer handler warns listeners and returns the record as
						// it stands.
						throw rde;
					}
				}
			}
		}
		catch (final UnknownHostException uhe)
		{
			// exception has abandoned lock and it has neither a valid record
			// or has caching enabled, so throw the exception
			if (isinvalid || !refresh._reuse_expired_on_failure)
				throw uhe;

			dispatchCacheRefreshFailureWarning(punyhostname, uhe);
		}
		catch (final NoAddressException nae)
		{
			// exception has abandoned lock and it has neither a valid record
			// or has caching enabled, so throw the exception
			if (isinvalid || !refresh._reuse_expired_on_failure)
				throw nae;

			dispatchCacheRefreshFailureWarning(punyhostname, nae);
		}
		catch (final RefreshDeniedException rde)
		{
			// refresh denied and caching enabled
			dispatchCacheRefreshFailureWarning(punyhostname, rde);
		}
		return record;
	}

	@Override
	public HostnameRecord getRecord(final String hostname, final RecordType type, final RefreshMode refresh) throws UnknownHostException, NoAddressException
	{
		// Callers get a copy and never hold or change the cached record.
		return exportRecord(lookupRecord(hostname, type, refresh));
	}

	private HostnameRecord exportRecord(final HostnameRecord record)
	{
		final HostnameRecord result;
		synchronized (record)
		{
			// The copy is taken before rotating, under the same monitor. Each caller gets the
			// order as it stood, and the next caller sees the rotated one.
			result = new HostnameRecord(record);
			// if we must rotate the record as it is returned, do so
			// cloning will make a new record that is not rotated, but the caller
			// cannot know this; so when rotating record will not rotate the record until
			// is is subsequently returned.
			if (_rotate_on_export)
				record.rotateAddresses();
		}
		return result;
	}

	/**
	 * Advances the cached record for the hostname past an address that failed
	 * to connect.
	 * 
	 * @return false if no record exists for the hostname, otherwise the result
	 * of advancing the record.
	 */
	public boolean updateAfterConnectionFailure(final String hostname, final InetAddress address)
	{
		// Lowercased to match the cache keys. Unlike lookupRecord, this never creates a record.
		final HostnameRecord record = _cache.get(hostname.toLowerCase());
		if (record == null)
		{
			Debug.log.out("CachingResolver - asked to update record for hostname " + hostname + ", but no record exists");
			return false;
		}
		return record.advanceToAlternateOf(address);
	}

	// data members

	private final ConcurrentMap<String, HostnameRecord> _cache = new ConcurrentHashMap<String, HostnameRecord>();
	private final boolean _permit_cache_refresh;
	private final boolean _rotate_on_export;
	private final Duration _ttl_override;
	public static boolean DEBUG_REFRESH = DebugProperties.getDebugState("CachingHostnameResolver.debug_refresh");
}
