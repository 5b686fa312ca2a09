/*
 * Represents an HTTP request on top of the shared message base and derives URL strings from its
 * request line and Host header. Full URLs are cached in transient fields, and clearDirtyFields
 * empties those caches whenever the headers or start line report changes, then resets both dirty
 * flags. Cookies, descriptions, hostnames and URL equivalence are all read from the current
 * request line and headers.
 */
package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.parsing.HostHeaderParser;

public class HttpRequest extends BaseMessage
{
    private transient String _full_url = null;
    private transient String _full_url_secure = null;
    private transient String _host_path_query = null;

	public HttpRequest( RequestLine request_line )
	{
		super( request_line );
	}

    public HttpRequest( RequestLine request_line, HeaderSet headers, MessageBody body )
    {
        super(request_line, headers, body);
    }

	/**
	 * Get the request line
	 * @return The request line
	 */
	public RequestLine getRequestLine()
	{
		return (RequestLine) getStartLine();
	}

    /**
     * Return the Host, path and query part of the Request URL. This is NOT the Request URI.
     */
    public String getHostPathQuery()
    {
        if ( _host_path_query != null && !getHeaders().isDirty() )
            return _host_path_query;
        // Either part being dirty drops every cached URL, so values built from stale headers are
        // never served.
        if ( getHeaders().isDirty() )
            this.clearDirtyFields();
        if ( getStartLine().isDirty() )
            this.clearDirtyFields();
        HttpUrl url = getRequestLine().getUrl();
        String host = url.getHost();
        // A host in the request-line URL (absolute form) takes priority over the Host header.
        // Otherwise the Host header is prefixed to the path and query, e.g. "example.com" and
        // "/a?b=1" give "example.com/a?b=1"; with no Host header only "/a?b=1" is returned.
        if ( host != null )
            return url.getHostPathQuery();
        String host_header = getHeaders().getHeaderValueByID(HeaderID.HOST);
        if ( host_header == null )
            return url.getPathQuery();
        return host_header + url.getPathQuery();
    }


	/**
	 * Get the full URL with protocol, host, etc.
	 * @return The full URL
	 */
	public String getFullURL( boolean secure )
	{
        // Clearing before either branch means a cached URL is only reused while neither headers
        // nor start line have changed.
        if ( getHeaders().isDirty() || getStartLine().isDirty() )
            this.clearDirtyFields();
		// --- If we have the host header, use it with startline URL, if not
		//     Create a full URL using just the host
		if ( secure )
		{
			if ( _full_url_secure == null )
                _full_url_secure = "https://" + this.getHostPathQuery();
			return _full_url_secure;
		}
		else
		{
			if ( _full_url == null )
            {
                if ( getRequestLine().isProxified() )
                    _full_url = getRequestLine().getUrlString();
                else
                    _full_url = "http://" + this.getHostPathQuery();
            }
            return _full_url;
		}
	}
	
	/**
	 * Cached fields are nulled before the flags are reset; both flags are cleared even if only one
	 * part was dirty.
	 */
	private void clearDirtyFields()
	{
        // Clear computed fields in case they don't reflect newest data
		_full_url = null;
		_full_url_secure = null;
        _host_path_query = null;
        // Reset the dirty flag since we have re-computed the values
		getHeaders().clearDirtyFlag();
        getStartLine().clearDirtyFlag();
	}

    public void setRequestLine( RequestLine line )
    {
        setStartLine ( line );
    }

    public Object clone() throws CloneNotSupportedException
    {
        MessageBody body = null;
        if ( _body != null )
            body = (MessageBody) _body.clone();
        // Request line and headers are cloned and the body only when present; cached URLs start
        // empty in the copy and are rebuilt on demand.
        return new HttpRequest( (RequestLine) this.getRequestLine().clone(), (HeaderSet) _headers.clone(), body );
    }

    public String getDescription()
    {
        RequestLine req_line = getRequestLine();
        if ( req_line == null )
            return "<invalid request>";

        HeaderSet headers = getHeaders();

        String host = null;

        // Gives "METHOD host url" when a Host header exists, otherwise "METHOD url".
        if ( headers != null )
        {
            host = headers.getHeaderValueByID( HeaderID.HOST );
            if ( host == null )
                return getRequestLine().getMethod() + " " + getRequestLine().getUrlString();
            return getRequestLine().getMethod() + " " + host + " " + getRequestLine().getUrlString();
        }
        else
            return getRequestLine().getMethod() + " " + getRequestLine().getUrlString();
    }

    public CookieJar getCookies()
    {
        String cookie_line = getHeaders().getHeaderValueByID( HeaderID.COOKIE );
        if ( cookie_line == null )
            return null;

        CookieJar cookies = new CookieJar();
        // The parsed cookies are tied to the host reported by the header set.
        String domain = getHeaders().getHost();
        cookies.parseCookieHeader( cookie_line, domain );
        return cookies;
    }

    public boolean isEquivalentURL( HttpRequest request )
    {
        try
        {
            if ( ( getRequestLine().getMethod().equals( request.getRequestLine().getMethod() )) &&
                    getRequestLine().getUrl().equals( request.getRequestLine().getUrl() ) )
                return true;
            else
                return false;
        }
        catch ( NullPointerException e )
        {
            // A missing method or URL on either request counts as not equivalent rather than
            // failing.
            return false;
        }
    }

    public String getRecordedHostname()
    {
        HttpUrl url = getRequestLine().getUrl();
        String host = url.getHost();
        if ( host == null )
        {
            // Used only when the request-line URL has no host; the Host header value is parsed
            // into a hostname.
            host = HostHeaderParser.getHost( getHeaders().getHeaderValueByID( HeaderID.HOST ) );
        }
        return host;
    }

    static final long serialVersionUID = -7154403974934440054L;
}
