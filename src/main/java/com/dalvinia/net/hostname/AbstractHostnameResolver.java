/*
 * Base resolver that answers address queries from the record returned by the subclass's
 * lookupRecord and tells registered listeners about resolution events. The one-argument getters
 * use IP_ANY with the default refresh mode and report a missing address as UnknownHostException.
 * The listener array is reassigned only under the instance monitor. The dispatch methods copy its
 * reference under that monitor and then call each listener outside it, so a registration change
 * during a dispatch does not disturb the loop.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

abstract class AbstractHostnameResolver implements HostnameResolver
{
	@Override
	public InetAddress getAddress(final String hostname, final RecordType type, final RefreshMode refreshmode) throws UnknownHostException, NoAddressException
	{
		HostnameRecord record = lookupRecord(hostname, type, refreshmode);
		return record.getAddress(type);
	}

	@Override
	public InetAddress getAddress(final String hostname) throws UnknownHostException
	{
		try
		{
			return getAddress(hostname, RecordType.IP_ANY, RefreshMode.DEFAULT_REFRESH_MODE);
		}
		catch(final NoAddressException nae)
		{
			// The one-argument signature declares only UnknownHostException, so the
			// NoAddressException is wrapped, with the hostname as the message and the original
			// kept as the cause.
			final UnknownHostException uhe = new UnknownHostException(hostname);
			uhe.initCause(nae);
			throw uhe;
		}
	}

	@Override
	public InetAddress[] getAddresses(final String hostname, final RecordType type, final RefreshMode refreshmode) throws UnknownHostException, NoAddressException
	{
		HostnameRecord record = lookupRecord(hostname, type, refreshmode);
		return record.getAddresses(type);
	}

	@Override
	public InetAddress[] getAddresses(final String hostname) throws UnknownHostException
	{
		try
		{
			return getAddresses(hostname, RecordType.IP_ANY, RefreshMode.DEFAULT_REFRESH_MODE);
		}
		catch(final NoAddressException nae)
		{
			final UnknownHostException uhe = new UnknownHostException(hostname);
			uhe.initCause(nae);
			throw uhe;
		}
	}

	/**
	 * Must return a record or throw, because both getters dereference the result without a null
	 * check.
	 */
	protected abstract HostnameRecord lookupRecord(String hostname, RecordType type, RefreshMode refreshmode) throws UnknownHostException, NoAddressException;

	@Override
	public synchronized void setListeners(final HostnameResolverListener... listeners)
	{
		// A null element is rejected along with its index; for example, (a, null) reports index 1.
		// Because of this, the dispatch loops never call through a null listener.
		final int nidx = ArrayUtils.indexOf(listeners, null);
		if (nidx >= 0)
			throw new NullPointerException("null at index " + nidx);

		_listeners = listeners;
	}

	@Override
	public synchronized void addListener(final HostnameResolverListener listener)
	{
		if (listener == null)
			throw new NullPointerException("listener");

		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	@Override
	public synchronized void removeListener(final HostnameResolverListener listener)
	{
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}

	protected void dispatchNetworkResolutionCompleted(final String name, final RecordType type, final int results, final long time, final TimeUnit unit)
	{
		final HostnameResolverListener[] snapshot;
		synchronized (this)
		{
			snapshot = _listeners;
		}

		for (final HostnameResolverListener listener : snapshot)
		{
			try
			{
				listener.networkResolutionCompleted(name, type, results, time, unit);
			}
			catch (final RuntimeException re)
			{
				// A listener that throws is logged and skipped, so the remaining listeners still
				// receive the event.
				Debug.log.out("AbstracHostnameResolver.dispatchNetworkResolutionCompleted - error dispatching listener:", re);
			}
		}
	}

	protected void dispatchCacheRefreshFailureWarning(final String hostname, final Exception ex)
	{
		final HostnameResolverListener[] snapshot;
		synchronized (this)
		{
			snapshot = _listeners;
		}

		for (final HostnameResolverListener listener : snapshot)
		{
			try
			{
				listener.cacheRefreshFailureWarning(hostname, ex);
			}
			catch (final RuntimeException re)
			{
				Debug.log.out("AbstractHostnameResolverResolver.dispatchCacheRefreshFailureWarning - error dispatching listener:", re);
			}
		}
	}

	/**
	 * Starts as the shared empty array, so a dispatch before any registration loops zero times.
	 */
	private HostnameResolverListener[] _listeners = NO_LISTENERS;
	static final HostnameResolverListener[] NO_LISTENERS = new HostnameResolverListener[0];
}
