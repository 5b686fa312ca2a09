package com.dalvinia.plugin.wpicore.content;

/**
 * Waits for the content of a request to arrive; cancelled when the request is answered
 * otherwise or abandoned.
 */
public interface LazyContentInterceptor
{
    public void cancel();
}
