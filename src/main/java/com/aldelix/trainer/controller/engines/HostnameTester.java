/*
 * Tells whether a given host and port resolves to any socket address of a target fixed at
 * construction, using one local resolver for both sides.
 */
package com.aldelix.trainer.controller.engines;

import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;

/**
 * Matches a remote {@link HostPort} to a prespecified local {@linkplain HostPort}.
 *
 */
public class HostnameTester {
    public HostnameTester(HostPort hostport) {
        _target_hostport = hostport;
        _resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
        // Target addresses are resolved once here and reused by every hasMatch call.
        _target_addresses = hostport.toAllSocketAddresses(_resolver);
    }
    public boolean hasMatch(HostPort hostport) {
        final Set<InetSocketAddress> resolved = hostport.toAllSocketAddresses(_resolver);
        // One shared address is a match; an empty set on either side gives false.
        return !Collections.disjoint(_target_addresses, resolved);
    }
    private final HostPort _target_hostport;
    private final Set<InetSocketAddress> _target_addresses;
    private final HostnameResolver _resolver;
}
