/*
 * Represents a hostname written as an IP literal, holding its InetAddress from construction so
 * converting to socket addresses needs no resolver. Ordering among literals follows
 * InetAddressComparator, and equality and hash code depend only on the address.
 */
package com.dalvinia.net.hostname;

import com.dalvinia.util.InetAddressComparator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A host name that is specified with an IP address literal.
 *
 * This class provides an optimized implementation -- the address is already known at creation time.
 *
 */
public final class LiteralAddress extends Hostname
{
    LiteralAddress(final String host) throws UnknownHostException
    {
        super(host, host);

        // For a literal string getAllByName parses it without a lookup; any result other than
        // exactly one address is rejected.
        InetAddress[] addys = InetAddress.getAllByName(host);
        // This should only be a literal address.  If it wasn't, it should
        // have thrown out in getAllByName
        if (addys.length != 1) {
            throw new UnknownHostException("Not literal host: " + host);
        }

        _address = addys[0];
    }

    public LiteralAddress(InetAddress addy)
    {
        super(addy.getHostAddress(), addy.getHostAddress());
        _address = addy;
    }

    @Override
    public int compareTo(Hostname o)
    {
        if (! (o instanceof LiteralAddress)) {
            // Mixed types are ordered by compareType, so only two literals are compared by their
            // addresses.
            return compareType(this, o);
        }

        LiteralAddress that = (LiteralAddress)o;
        return InetAddressComparator.INSTANCE.compare(_address, that._address);
    }

    @Override
    public InetSocketAddress toSocketAddress(HostnameResolver resolver, int port, boolean resolve)
    {
        // The resolver and resolve flag are not used, since the address is already fixed.
        return new InetSocketAddress(_address, port);
    }

    @Override
    public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver resolver, int port)
    {
        return Collections.singleton(new InetSocketAddress(_address, port));
    }

    public InetAddress getAddress()
    {
        return _address;
    }

    public int hashCode()
    {
        // Mixing in the class hash still gives equal addresses equal hashes, matching equals.
        return LiteralAddress.class.hashCode() ^ _address.hashCode();
    }

    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        } else if (! (obj instanceof LiteralAddress)) {
            return false;
        }

        LiteralAddress that = (LiteralAddress)obj;
        return _address.equals(that._address);
    }

    static boolean isLiteralAddress(final String str)
    {
        return IPV4_LITERAL.matcher(str).matches()
            || IPV6_LITERAL1.matcher(str).matches()
            || IPV6_LITERAL2.matcher(str).matches();
    }

    private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    private static final Pattern IPV6_LITERAL1 = Pattern.compile("\\[[\\p{XDigit}:\\.]+(?:%\\w+)?\\]");
    /**
     * Example: "fe80::1%eth0" matches as hex digits, a colon, ":1" and the zone "%eth0"; the
     * bracketed "[::1]" is matched by IPV6_LITERAL1 instead.
     */
    private static final Pattern IPV6_LITERAL2 = Pattern.compile("\\p{XDigit}*:[\\p{XDigit}:\\.]+(?:%\\w+)?");

    private final InetAddress _address;
}
