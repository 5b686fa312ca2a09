/*
 * Records one route to test, a URL paired with a local outgoing address and a proxy setting,
 * together with the outcome of testing it. The fail and success methods mark the route tested, set
 * the success flag and set one result field. RouteFinder also reads and writes the public fields
 * directly.
 */
package com.dalvinia.net.http.client;

import com.aldelix.browser.BrowserProxySettings;
import com.dalvinia.net.http.HttpResponse;

import java.net.InetAddress;

public class HttpRoute
{
    public HttpRoute(String url,
                     InetAddress outgoing_address,
                     BrowserProxySettings proxy)
    {
        _url = url;
        _outgoing_address = outgoing_address;
        _proxy = proxy;
        _tested = false;
        _successful = false;
        _error = null;
        _exception = null;
        _response = null;
    }

    /**
     * Each fail overload sets only its own cause field, leaving the other result fields as they
     * were.
     */
    public void fail(Exception e)
    {
        _tested = true;
        _successful = false;
        _exception = e;
    }

    public void fail(com.aldelix.util.Error e)
    {
        _tested = true;
        _successful = false;
        _error = e;
    }

    public void fail(HttpResponse response)
    {
        _tested = true;
        _successful = false;
        _response = response;
    }

    public void success(HttpResponse response)
    {
        _tested = true;
        _successful = true;
        _response = response;
    }

    public String _url;
    public InetAddress _outgoing_address;
    public BrowserProxySettings _proxy;
    public boolean _tested;
    public boolean _successful;
    public Exception _exception;
    public com.aldelix.util.Error _error;
    public HttpResponse _response;
}
