package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.net.http.HttpTransaction;

/**
 * How a waiting interceptor reports that the content arrived or will not arrive.
 */
public interface LazyContentInterceptCallback
{
    public void contentFound(HttpTransaction txn);

    public void contentNotFound();

    /**
     * Ends the wait; later reports are ignored.
     */
    public void dispose();
}
