/*
 * Holds the addresses from one hostname resolution, grouped by record type, with a rotating cursor
 * per type and an expiration time on the System.nanoTime clock. The arrays are never reordered:
 * rotateAddresses and advanceToAlternateOf only move cursors, and getAddress and getAddresses read
 * through them, which gives callers a round-robin order. refreshFrom merges a newer record into
 * this one, one record type at a time.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Container for individual DNS resolution record.
 *
 */
public final class HostnameRecord
{
    HostnameRecord(InetAddress[] addresses, Duration ttl)
    {
        List<InetAddress> ip4addresses = new ArrayList<InetAddress>(addresses.length);
        List<InetAddress> ip6addresses = new ArrayList<InetAddress>(addresses.length);

        // A null element fails both instanceof tests, so the null check placed third still catches
        // it; other InetAddress subclasses are only logged and appear only in the IP_ANY array.
        for (InetAddress addy : addresses) {
            if (addy instanceof Inet4Address) {
                ip4addresses.add(addy);
            } else if (addy instanceof Inet6Address) {
                ip6addresses.add(addy);
            } else if (addy == null) {
                throw new NullPointerException("null address");
            } else {
                Debug.log.out("HostnameRecord.<init>: Unrecognized general IP address type: "
                    + addy.getClass());
            }
        }

        // Slots are indexed by RecordType ordinal, and any type not filled below stays null.
        // Cursors start at 0 here, so each non-empty type first yields its first address.
        _address_map = new InetAddress[RECORD_TYPE_CACHE.length][];
        _cursor_map = new int[RECORD_TYPE_CACHE.length];

        _address_map[RecordType.IPv4.ordinal()] = ip4addresses.toArray(
            new Inet4Address[ip4addresses.size()]);
        _address_map[RecordType.IPv6.ordinal()] = ip6addresses.toArray(
            new Inet6Address[ip6addresses.size()]);
        // The caller's array is stored as given, so IP_ANY keeps the original mixed order and any
        // unrecognized address types.
        _address_map[RecordType.IP_ANY.ordinal()] = addresses;

        setTTL(ttl);
    }

    HostnameRecord(HostnameRecord that)
    {
        // Cloning the outer arrays lets this copy rotate or refresh its own slots and cursors
        // without touching the original, while the inner address arrays are shared.
        _address_map = that._address_map.clone();
        _cursor_map = that._cursor_map.clone();
        _expiration_NT = that._expiration_NT;
    }

    HostnameRecord()
    {
        _address_map = new InetAddress[RECORD_TYPE_CACHE.length][];
        _cursor_map = new int[RECORD_TYPE_CACHE.length];
        // An empty record has no addresses and cursors of -1, and its expiration is set 1000 ns in
        // the past so isExpired reports true right away.
        Arrays.fill(_cursor_map, -1);
        _expiration_NT = System.nanoTime() - 1000L;
    }

    public synchronized boolean isExpired()
    {
        // Subtracting the readings rather than comparing them keeps the test correct across
        // nanoTime wraparound; a positive difference means the expiration has passed.
        long ttl = System.nanoTime() - _expiration_NT;
        if (ttl > 0L) {
            return true;
        } else {
            return false;
        }
    }

    public synchronized void setTTL(Duration ttl)
    {
        long ttl_ns;
        if (ttl != null) {
            ttl_ns = ttl.getValue(TimeUnit.NANOSECONDS);
        } else {
            // Never expire
            ttl_ns = Long.MAX_VALUE;
        }

        _expiration_NT = System.nanoTime() + ttl_ns;
    }

    synchronized void rotateAddresses()
    {
        for (int ord=0; ord < RECORD_TYPE_CACHE.length; ord++) {
            advanceCursor(ord);
        }
    }

    synchronized InetAddress[] peekAddresses(RecordType type)
    {
        return _address_map[type.ordinal()];
    }

    public int countAddresses(RecordType type)
    {
        InetAddress[] addys = peekAddresses(type);
        if (addys == null) return 0;
        return addys.length;
    }

    private synchronized void advanceCursor(int ord)
    {
        InetAddress[] addressblock = _address_map[ord];

        if (addressblock == null || addressblock.length == 0) {
            // No addresses of this record type; mark the cursor as unset
            _cursor_map[ord] = -1;
            return;
        }

        // Wraps around: with 3 addresses, cursor 2 becomes 0, and an unset cursor of -1 becomes 0.
        int newcursor = _cursor_map[ord] + 1;
        if (newcursor >= addressblock.length) {
            newcursor = 0;
        }

        _cursor_map[ord] = newcursor;
    }

    public synchronized boolean advanceToAlternateOf(InetAddress address)
    {
        boolean changed = false;

        for (int ord=0; ord < RECORD_TYPE_CACHE.length; ord++) {

            InetAddress[] addressblock = _address_map[ord];
            if (addressblock == null || addressblock.length == 0) {
                // Don't care about this address type!
                continue;
            }

            int cursor = _cursor_map[ord];
            // Only types whose current address is the given one are advanced, so a failing address
            // is skipped without disturbing types that already point elsewhere.
            if (address.equals(addressblock[cursor])) {
                advanceCursor(ord);
                changed = true;
            }
        }

        return changed;
    }

    public synchronized InetAddress getAddress(RecordType type)
    {
        int ord = type.ordinal();
        // No bounds or null handling, so the type must have a non-empty array and a set cursor.
        return _address_map[ord][_cursor_map[ord]];
    }

    public synchronized InetAddress[] getAddresses(RecordType type)
    {
        int ord = type.ordinal();
        return createRotatedCopy(_address_map[ord], _cursor_map[ord]);
    }

    synchronized boolean refreshFrom(final HostnameRecord fresh,
                                     boolean ignorerotations,
                                     boolean onlyonrequired)
        throws RefreshDeniedException
    {
        boolean changed = false;
        boolean change_blocked = false;

        synchronized (fresh)
        {
            for (int ord=0; ord < RECORD_TYPE_CACHE.length; ord++) {

                InetAddress[] freshblock = fresh._address_map[ord];
                if (freshblock == null) { continue; }

                InetAddress[] selfblock = _address_map[ord];

                boolean needreplace = (selfblock == null || selfblock.length == 0);

                if (! needreplace) {
                    boolean isdifferent;
                    if (ignorerotations) {
                        // A block that is only a rotation of the current one counts as unchanged;
                        // a null from detectRotation is taken as a real difference.
                        isdifferent = (ArrayUtils.detectRotation(selfblock, freshblock) == null);
                    } else {
                        isdifferent = ! Arrays.equals(freshblock, selfblock);
                    }

                    if (! isdifferent) {
                        // They are the same, just the state is different
                        // Don't replace
                        continue;
                    } else if (onlyonrequired) {
                        // A differing block is kept and the refusal surfaces after the loop, by
                        // which time other types may already have been replaced.
                        change_blocked = true;
                        continue;
                    }
                }

                _address_map[ord] = freshblock;
                // The fresh cursor travels with its block, because the old cursor may be out of
                // range for the new array.
                _cursor_map[ord] = fresh._cursor_map[ord];
                changed = true;
            }

            // The expiration is taken from the fresh record even when the refresh is then denied.
            _expiration_NT = fresh._expiration_NT;
        }

        if (change_blocked) {
            throw new RefreshDeniedException();
        }
        return changed;
    }

    private static InetAddress[] createRotatedCopy(InetAddress[] addys, int start_cursor)
    {
        if (addys == null) return null;
        if (addys.length == 0) return new InetAddress[0];

        InetAddress[] copy = new InetAddress[addys.length];

        // Example: for [A, B, C] with cursor 1, first_len is 2, so B and C are copied first and A
        // after them, giving [B, C, A].
        int first_len = addys.length - start_cursor;
        System.arraycopy(addys, start_cursor, copy, 0, first_len);
        System.arraycopy(addys, 0, copy, first_len, start_cursor);

        return copy;
    }

    private final InetAddress[][] _address_map;
    private final int[] _cursor_map;
    private long _expiration_NT;

    private static final RecordType[] RECORD_TYPE_CACHE = RecordType.values();
}
