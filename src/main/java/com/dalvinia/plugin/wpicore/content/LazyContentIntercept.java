package com.dalvinia.plugin.wpicore.content;

/**
 * Lets a content request wait for a transaction that has not been recorded or replayed yet.
 */
public interface LazyContentIntercept
{
    /**
     * Registers the interceptor as waiting for the content.
     * 
     * @return the callback through which the interceptor reports the outcome, or null when the
     *         request can't wait for it
     */
    public LazyContentInterceptCallback createCallback(LazyContentInterceptor interceptor);
}
