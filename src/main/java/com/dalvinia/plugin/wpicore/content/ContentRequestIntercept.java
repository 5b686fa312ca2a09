package com.dalvinia.plugin.wpicore.content;

/**
 * Answers the content viewer's browser requests with recorded transactions.
 */
public interface ContentRequestIntercept
{
    /**
     * @param url the URL requested
     * @param lazy_helper where an intercept that can't answer yet registers to answer later;
     *            null when the request can't wait
     * @return the transaction found, or null when none answers the URL
     */
    public ContentRequestInterceptMatch findTransaction(UrlParser url, LazyContentIntercept lazy_helper);
}
