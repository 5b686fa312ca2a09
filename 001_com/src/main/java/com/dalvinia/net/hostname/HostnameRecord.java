/*
 * Holds one hostname's resolved addresses split into IPv4, IPv6 and combined blocks, each with its
 * own rotation cursor, plus a nanoTime expiry deadline. Callers read the address at a cursor, or a
 * copy rotated to start there, and advance cursors to move between addresses. refreshFrom merges a
 * newer record into this one while holding both records' locks.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.Duration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HostnameRecord
{
	/**
	 * The combined block is the caller's array itself. An address of another InetAddress subclass
	 * is logged and left out of the typed blocks, yet it is still served from the combined block.
	 * Cursors start at 0.
	 */
	HostnameRecord(InetAddress[] addresses, Duration ttl)
	{
		List<InetAddress> ip4addresses = new java.util.ArrayList<InetAddress>(addresses.length);
		List<InetAddress> ip6addresses = new java.util.ArrayList<InetAddress>(addresses.length);
		for (InetAddress addy : addresses)
		{
			if (addy instanceof Inet4Address)
				ip4addresses.add(addy);
			else if (addy instanceof Inet6Address)
				ip6addresses.add(addy);
			else if (addy == null)
				throw new NullPointerException("null address");
			else
				com.aldelix.util.Debug.log.out("HostnameRecord.<init>: Unrecognized general IP address type: " + addy.getClass());
		}

		_address_map = new InetAddress[RECORD_TYPE_CACHE.length][];
		_cursor_map = new int[RECORD_TYPE_CACHE.length];
		
		_address_map[RecordType.IPv4.ordinal()] = ip4addresses.toArray(new Inet4Address[ip4addresses.size()]);
		_address_map[RecordType.IPv6.ordinal()] = ip6addresses.toArray(new Inet6Address[ip6addresses.size()]);
		_address_map[RecordType.IP_ANY.ordinal()] = addresses;

		setTTL(ttl);
	}

	HostnameRecord(HostnameRecord that)
	{
		// Array clone is shallow: the copy rotates its own cursors, but the address blocks are
		// shared with the original.
		_address_map = that._address_map.clone();
		_cursor_map = that._cursor_map.clone();
		_expiration_NT = that._expiration_NT;
	}
	
	HostnameRecord()
	{
		//NOTE: only for internal use in the resolver subcomponents
		_address_map = new InetAddress[RECORD_TYPE_CACHE.length][];
		_cursor_map = new int[RECORD_TYPE_CACHE.length];
		// -1 marks a block with no current address, as advanceCursor stores for empty blocks. The
		// deadline below is set in the past so this placeholder already reads as expired.
		Arrays.fill(_cursor_map, -1);

		_expiration_NT = System.nanoTime() - 1000;
	}

	public synchronized boolean isExpired()
	{
		// Subtracting keeps the test correct across nanoTime wraparound. For example, a TTL of 3s
		// checked 5s later gives 2s > 0, so the record is expired.
		return System.nanoTime() - _expiration_NT > 0;
	}

	public synchronized void setTTL(Duration ttl)
	{
		long ttl_ns;
		if (ttl != null)
			ttl_ns = ttl.getValue(TimeUnit.NANOSECONDS);
		else
			ttl_ns = Long.MAX_VALUE;

		_expiration_NT = System.nanoTime() + ttl_ns;
	}

	synchronized void rotateAddresses()
	{
		for (int ord = 0; ord < RECORD_TYPE_CACHE.length; ++ord)
			advanceCursor(ord);
	}

	synchronized InetAddress[] peekAddresses(RecordType type)
	{
		return _address_map[type.ordinal()];
	}
	
	public int countAddresses(RecordType type)
	{
		InetAddress[] addys = peekAddresses(type);
		if (addys == null)
			return 0;
		else
			return addys.length;
	}
	
	private synchronized void advanceCursor(int ord)
	{
		InetAddress[] addressblock = _address_map[ord];
		if (addressblock == null || addressblock.length == 0)
		{
			_cursor_map[ord] = -1;
			return;
		}
		
		// In a block of 3, cursor 2 wraps to 0; a cursor of -1 moves to 0.
		int newcursor = _cursor_map[ord]+1;
		if (newcursor >= addressblock.length)
			newcursor = 0;
	
		_cursor_map[ord] = newcursor;
	}
	
	public synchronized boolean advanceToAlternateOf(InetAddress address)
	{
		boolean changed = false;
		for (int ord = 0; ord < RECORD_TYPE_CACHE.length; ++ord)
		{
			InetAddress[] addressblock = _address_map[ord];
			if (addressblock == null || addressblock.length == 0)
				continue;
			
			int cursor = _cursor_map[ord];
			// Every block whose current address matches advances, so an address found in both the
			// IPv4 and the combined block moves both.
			if (address.equals(addressblock[cursor]))
			{
				advanceCursor(ord);
				changed = true;
			}
		}

		return changed;
	}

	public synchronized InetAddress getAddress(RecordType type)
	{
		int ord = type.ordinal();
		// Needs a non-empty block and a cursor in range.
		return _address_map[ord][_cursor_map[ord]];
	}
	
	public synchronized InetAddress[] getAddresses(RecordType type)
	{
		int ord = type.ordinal();
		return createRotatedCopy(_address_map[ord], _cursor_map[ord]);
	}
	
	synchronized boolean refreshFrom(HostnameRecord fresh, boolean ignorerotations, boolean onlyonrequired) throws RefreshDeniedException
	{
		boolean changed = false;
		boolean change_blocked = false;
		synchronized (fresh)
		{
			for (int ord = 0; ord < RECORD_TYPE_CACHE.length; ++ord)
			{
				InetAddress[] freshblock = fresh._address_map[ord];
				if (freshblock == null)
					continue;

				InetAddress[] selfblock = _address_map[ord];
				boolean needreplace = selfblock == null || selfblock.length == 0;
				if (!needreplace)
				{
					//NOTE: we already have records of this type, are they different?
					
					boolean isdifferent;
					
					if (ignorerotations)
						isdifferent = com.aldelix.util.ArrayUtils.detectRotation(selfblock, freshblock) == null;
					else
						isdifferent = !Arrays.equals(freshblock, selfblock);

					if (!isdifferent)
						continue;

					// The block stays as it is while the other types still refresh. The exception
					// is thrown only after the loop and the expiry copy.
					if (onlyonrequired)
					{//flag that we had a change we weren't allowed to apply
						//(and then throw an exception)
						change_blocked = true;
						continue;
					}
				}
				
				_address_map[ord] = freshblock;
				_cursor_map[ord] = fresh._cursor_map[ord];
				changed = true;
			}

			// Taken from fresh even when nothing changed or a change was refused.
			_expiration_NT = fresh._expiration_NT;
		}
		
		if (change_blocked)
			throw new RefreshDeniedException();
		
		return changed;
	}

	private static InetAddress[] createRotatedCopy(InetAddress[] addys, int start_cursor)
	{
		if (addys == null)
			return null;
		if (addys.length == 0)
			return new InetAddress[0];

		InetAddress[] copy = new InetAddress[addys.length];
		// Four addresses with cursor 1 give [a1, a2, a3, a0].
		int first_len = addys.length-start_cursor;
		System.arraycopy(addys, start_cursor, copy, 0, first_len);
		System.arraycopy(addys, 0, copy, first_len, start_cursor);
		return copy;
	}
	
	/**
	 * Indexed by RecordType ordinal; null means that type was never filled.
	 */
	private final InetAddress[][] _address_map;
	private final int[] _cursor_map;
	private long _expiration_NT;
	
	private static final RecordType[] RECORD_TYPE_CACHE = RecordType.values();
}
