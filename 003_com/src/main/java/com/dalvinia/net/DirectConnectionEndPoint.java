package com.dalvinia.net;

import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.SharedCacheHostnameResolver;
import com.dalvinia.net.hostname.UnresolvableHostnameResolver;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * The encapsulation of a network coordinate that describes a hostname and its socket address.
 * This end point can only be used for direct connections.
 */
public class DirectConnectionEndPoint extends ConnectionEndPoint {

    /**
     * Creates an end point for the hostname at the given socket address.
     * @param endPoint the socket address, must not be null
     */
    public DirectConnectionEndPoint(String hostname, SocketAddress endPoint) {
        super(hostname);
        // A null address is rejected so that equals, hashCode and toString can use it without
        // checks.
        if(endPoint == null)
            throw new NullPointerException("address");

        _address = endPoint;
    }

    public SocketAddress getSocketAddress()
    {
        return _address;
    }

    public HostnameResolver createDirectResolver()
    {
        // A resolved IP address gives a single-entry resolver. An unresolved InetSocketAddress,
        // whose getAddress is null, uses the local resolver instead.
        if(_address instanceof InetSocketAddress)
        {
            InetAddress address = ((InetSocketAddress)_address).getAddress();
            if(address != null)
            {
                return SharedCacheHostnameResolver.createSingleEntryResolver(getHostname(), address);
            }
            else
            {
                return LocalHostnameResolverFactory.INSTANCE.createResolver();
            }
        }
        else
        {
            // We do not know how how to deal with socket addresses that are not from the IP family. Use
            // the host name as is when opening a connection.
            return UnresolvableHostnameResolver.INSTANCE;
        }
    }


    public boolean equals(Object other) {
        // The cast is reached only after super.equals has returned true.
        return
            super.equals(other) &&
            _address.equals(((DirectConnectionEndPoint)other)._address);
    }

    public int hashCode() {
        // Combines the same two parts that equals compares, keeping equal end points on equal hash
        // codes.
        return super.hashCode() ^ _address.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getHostname());
        sb.append(" (");
        sb.append(_address);
        sb.append(')');

        return sb.toString();
    }

    private final SocketAddress _address;
}
