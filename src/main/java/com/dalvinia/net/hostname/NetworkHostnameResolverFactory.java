/*
 * Builds network-backed hostname resolvers that share a configurable default TTL, and attaches a
 * listener that logs each completed network resolution when lookup debugging is on. The factory
 * hands itself back when prepared for a load engine.
 */
package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class NetworkHostnameResolverFactory extends AbstractHostnameResolverFactory
    implements TransferableResolverFactory, Serializable
{
    public NetworkHostnameResolverFactory()
    {
    }

    protected HostnameResolver constructResolver()
    {
        // The TTL is read when each resolver is built, so setDefaultTTL affects only resolvers
        // built afterwards, and a null TTL is passed through unchanged.
        return new NetworkHostnameResolver(_default_ttl);
    }

    protected void finishInitialization(final HostnameResolver resolver)
    {
        super.finishInitialization(resolver);

        // The static flag is checked each time a resolver is finished, so changing it affects
        // resolvers finished later.
        if (DEBUG_RESOLUTION) {
            resolver.addListener(new HostnameResolverListenerAdapter() {
                public void networkResolutionCompleted(String name, RecordType type, int results, long time, TimeUnit unit)
                {
                    // The elapsed time is converted to microseconds, so a time of 2 reported in
                    // milliseconds logs as 2000.
                    Debug.log.out("NetworkHostnameResolverFactory - resolved \"" + name
                        + "\" to " + results + " results in " + unit.toMicros(time) + "\u03bcs");
                }
            });
        }
    }

    public TransferableResolverFactory prepareForLoadEngine()
    {
        return this;
    }

    public void setDefaultTTL(Duration ttl)
    {
        _default_ttl = ttl;
    }

    public static boolean DEBUG_RESOLUTION = DebugProperties.getDebugState("NetworkHostnameResolver.debug_lookup");

    private Duration _default_ttl;

    private static final long serialVersionUID = 6167385620594069513L;
}
