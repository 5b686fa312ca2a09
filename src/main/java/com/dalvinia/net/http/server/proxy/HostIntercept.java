package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * HostIntercept implements the ProxyIntercept interface and returns a set response whenever the
 * request contains a matching host header field.
 */
public class HostIntercept implements ProxyIntercept
{

	/**
	 * Constructor.  The given response is returned for both plain and secure requests.
	 *
	 * @param	http_response	the response returned for matching requests
	 */
	public HostIntercept(String host,
                            HttpResponse http_response)
    {
        // The same response object is used for both plain and secure requests.
        this(host, http_response, http_response);
    }

    /**
     * Constructor.  This constructor allows you to specify a plaintext HTTP and a secure HTTPS response.
     */
    public HostIntercept(String host,
                         HttpResponse http_response, HttpResponse https_response)
	{
		_host = host;
		_http_response = http_response;
        _https_response = https_response;
	}

	/**
	 * Implements an abstract method from the ProxyIntercept interface.  Returns the response
	 * given to the constructor when the host header starts with the host of this object.
	 */
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		// This is a prefix match. A host of "example.com" also matches Host headers like
		// "example.com:8080" or "example.com.other.net".
		if (request.getHeaders().getHeaderValueByID(HeaderID.HOST) != null && request.getHeaders().getHeaderValueByID(HeaderID.HOST).startsWith(_host))
        {
			// A null response for either scheme is returned exactly like a non-match.
			if (secure)
            {
                return _https_response;
            }
            else
            {
                return _http_response;
            }
        }
		else
		{
			return null;
		}
	}

	/**
	 * Request modification is not supported by this class, so this method returns null always.
	 */
	public HttpRequest getRequest(HttpTransaction txn, HttpResponse response)
	{
		return null;
	}

	/**
	 * Implements an abstract method from the ProxyIntercept interface.  Returns true always.
	 */
	public boolean isValid()
	{
		// This intercept never expires.
		return true;
	}

	private final String _host;
	private final HttpResponse _http_response, _https_response;
}
