/*
 * Holds the lazy interceptors registered through one SharedLazyContentIntercept so they can all be
 * canceled together. The collection is synchronized, and cancel also holds its lock while
 * iterating.
 */
package com.dalvinia.plugin.wpicore.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A LazyContentInterceptor that delegates to other LazyContentInterceptors.
 * Canceling it cancels and removes all registered interceptors.
 * @see SharedLazyContentIntercept
 */
class SharedLazyContentInterceptor implements LazyContentInterceptor
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void cancel()
    {
        synchronized(_interceptors) {
            // Each interceptor is canceled and removed, so a second cancel finds an empty
            // collection.
            for(Iterator<LazyContentInterceptor> iter = _interceptors.iterator(); iter.hasNext();) {
                iter.next().cancel();
                iter.remove();
            }
        }
    }

    public void register(LazyContentInterceptor interceptor)
    {
        if(interceptor == null)
            throw new NullPointerException();
        _interceptors.add(interceptor);
    }

    public void deregister(LazyContentInterceptor interceptor)
    {
        _interceptors.remove(interceptor);
    }

    private final Collection<LazyContentInterceptor> _interceptors = Collections.synchronizedCollection(new ArrayList<LazyContentInterceptor>(5));
}
