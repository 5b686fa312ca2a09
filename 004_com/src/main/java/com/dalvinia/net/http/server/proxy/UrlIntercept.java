package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * This class contains a URL and an associated HttpResponse to return when a request
 * for that URL is seen.
 */
public class UrlIntercept
    implements ProxyIntercept
{

    /**
     * usages is how many times the intercept may match; a value of 0 or less means it never
     * matches.
     */
    public UrlIntercept(String full_url, HttpResponse response, int usages)
    {
        _max_usages    = usages;
        _usage_counter = 0;
        _response      = response;
        _full_url      = full_url;
    }



    /** (See superclass.) */
    public HttpResponse getResponse(HttpRequest request, boolean ssl_context)
    {
        String requestUrl = request.getFullURL(ssl_context);
        if (requestUrl.startsWith(_full_url)) {
            synchronized(this) { // minimal lock
                if (isValid()) {
                    _usage_counter++;
                    return _response;
                }
            }
        }
        return null;
    }



    /** (See superclass.) */
    public boolean isValid()
    {
        // For example, with usages 3 the intercept matches at counts 0, 1 and 2, then stops.
        if (getUsageCount() < _max_usages) {
            return true;
        } else {
            return false;
        }
    }



    /** Returns the URL prefix this intercept matches. */
    public String getUrl()
    {
        return _full_url;
    }



    /** Returns the current usage count on this object. */
    public synchronized int getUsageCount()
    {
        return _usage_counter;
    }

    /** Sets the usage count back to zero. */
    public synchronized void resetUsageCount()
    {
        // Resetting the count lets a used-up intercept match again.
        _usage_counter = 0;
    }

    /** Returns the response to use for this intercept. */
    public HttpResponse getResponseOnIntercept()
    {
        return _response;
    }

    private int          _usage_counter;
    private final int    _max_usages;
    private final String _full_url;

    private final HttpResponse _response;
}
