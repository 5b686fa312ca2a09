/*
 * Base for resolvers that answer from per-host AddressCache entries looked up by lowercased
 * hostname. getAddresses returns a copy of the entry's array, and getAddress returns the address
 * under the entry's cursor. Subclasses supply getCacheEntry and decide whether entries are shared
 * or private.
 */
package com.dalvinia.net.hostname;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

abstract class CachingHostnameResolver extends AbstractHostnameResolver
	{
	public final InetAddress[] getAddresses (final String hostname) throws UnknownHostException
		{
		// Lowercasing matches the keys, which SharedCacheHostnameResolver stores in lowercase.
		return getCacheEntry (hostname.toLowerCase()).getAddresses() ;
		}

	public final InetAddress getAddress (final String hostname) throws UnknownHostException
		{
		return getCacheEntry (hostname.toLowerCase()).getAddress() ;
		}

	protected abstract AddressCache getCacheEntry (String canonical_hostname) throws UnknownHostException ;

	/** The cached addresses of the hostname, as a record without expiry. */
	protected HostnameRecord lookupRecord (final String hostname, final RecordType type, final RefreshMode refreshmode) throws UnknownHostException
		{
		// Null is passed as the expiry, so the record never expires.
		return new HostnameRecord (getCacheEntry (hostname.toLowerCase()).getAddresses(), null) ;
		}

	public HostnameRecord getRecord (final String hostname, final RecordType type, final RefreshMode refreshmode) throws UnknownHostException
		{
		return lookupRecord (hostname, type, refreshmode) ;
		}

	protected static class AddressCache implements Serializable
		{
		AddressCache (int starting_index, InetAddress[] addresses)
			{
			_addresses = addresses ;
			// The modulo keeps the cursor in range; starting index 5 over 3 addresses gives cursor
			// 2. An empty array makes the modulo throw ArithmeticException.
			_cursor    = starting_index % addresses.length ;
			}

		InetAddress getAddress()
			{
			return _addresses [_cursor] ;
			}

		void nextAddress()
			{
			// Round-robin: with 3 addresses, a cursor at 2 wraps to 0.
			if (++_cursor >= _addresses.length) _cursor = 0 ;
			}

		InetAddress[] getAddresses()
			{
			// A copy, so callers cannot reorder the array the cursor indexes.
			return _addresses.clone() ;
			}

		protected int _cursor ;
		protected final InetAddress[] _addresses ;

		private static final long serialVersionUID = 445764655483284554L ;
		}
	}
