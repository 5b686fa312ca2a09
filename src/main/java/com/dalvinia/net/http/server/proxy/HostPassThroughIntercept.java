package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;

import java.util.Set;

/**
 * HostPassThroughIntercept is an implementation of ProxyIntercept that incorporates pre-configured
 * lists of host names that will prevent the WebProxy from opening a network connection.
 */
public class HostPassThroughIntercept implements ProxyIntercept
{
    /**
     * A Rule is a yes/no test on a host name or full URL string.
     */
    public static interface Rule
    {
        public boolean recognize(String value);
    }

    private Rule _domain_allow;
    private Rule _domain_deny;
    private Rule _url_deny;

    /**
     * Constructor.
     */
    private HostPassThroughIntercept(Rule domain_allow, Rule domain_deny, Rule url_deny)
	{
        _domain_allow = domain_allow;
        _domain_deny = domain_deny;
        _url_deny = url_deny;
	}

	public boolean isValid()
	{
		return true;
	}

	/**
	 * Request modification is not supported by this class, so this method returns null always.
	 */
	public HttpRequest getRequest(HttpTransaction txn, HttpResponse res)
	{
		return null;
	}

    public static boolean recognizeDomain(Rule rule, HttpRequest rqst)
    {
        // extract the host name from the request line, if it is set
        RequestLine rl = rqst.getRequestLine();
        HttpUrl url = rl.getUrl();
        String host = url.getHost();
        // if that isn't available, then take it from the Host header
        if (host == null)
        {
            // The Host header may carry a port, such as "example.com:8080". Its suffixes then also
            // carry the port.
            host = rqst.getHeaders().getHeaderValueByID(HeaderID.HOST);
            if (host == null){
                // With no host at all, nothing is recognized. An allow rule then rejects the
                // request, and a deny rule lets it pass.
                return false;
            }
        }
        // try the host, then each of its domain suffixes
        int dot = Integer.MAX_VALUE;
        do {
            if (rule.recognize(host))
            {
                return true;
            }
            // Searching from index 1 skips the leading dot of the current suffix. Without this the
            // loop would never advance.
            dot = host.indexOf('.', 1);
            if (dot > 0)
            {
                    host = host.substring(dot);
            }
        } while (dot > 0);

        return false;
    }

    /**
	 * Implements an abstract method from the ProxyIntercept interface.  The request is blocked if
	 * its domain is not recognized by the allow rule, is recognized by the deny rule, or if its
	 * full URL is recognized by the URL deny rule.
	 */
	public HttpResponse getResponse(HttpRequest rqst, boolean secure)
	{
		// Checks run in order: allow, then domain deny, then URL deny. The first rejection wins, a
		// null rule is skipped, and a null result lets the request through.
		HttpResponse response = null;

		// reject domains not recognized by the allow rule
        if (_domain_allow != null && !recognizeDomain(_domain_allow, rqst))
        {
            response = HttpResponseFactory.createErrorResponse(rqst.getRequestLine().getVersion(),
                                         503, "domain not eligible for recording");
        }

        if (response == null)
        {
            // reject domains recognized by the deny rule
            if (_domain_deny != null && recognizeDomain(_domain_deny, rqst))
            {
            response = HttpResponseFactory.createErrorResponse(rqst.getRequestLine().getVersion(),
                                         503, "domain not eligible for recording");
            }
        }

        if (response == null)
        {
            // The URL rule is tested against the full URL string as a whole, with no suffix
            // walking.
            if (_url_deny != null && _url_deny.recognize(rqst.getFullURL(secure)))
            {
                response = HttpResponseFactory.createErrorResponse(rqst.getRequestLine().getVersion(),
                                 503, "URL not eligible for recording");
            }
        }

		return response;
	}

    static private HostPassThroughIntercept _global_block_list_instance;

    /**
     * This instance is built once from the global block list. Its rules read the live lists, so
     * reloads apply without rebuilding. There is no allow rule, so every domain is eligible unless
     * denied.
     */
    static public HostPassThroughIntercept getInstance()
    {
        if (_global_block_list_instance == null)
        {
            _global_block_list_instance = newFromBlockList(GlobalBlockList.getInstance());
        }
        return _global_block_list_instance;
    }

    /**
     * A null set disables that check. An empty allow set rejects every request.
     */
    static public HostPassThroughIntercept newDomainFilter(Set<String> allow, Set<String> deny)
    {
        return new HostPassThroughIntercept(newRuleFromSet(allow), newRuleFromSet(deny), null);
    }

    static public Rule newRuleFromSet(final Set<String> in)
    {
        if (in == null)
        {
            return null;
        }
        return new Rule() {
            public boolean recognize(String value)
            {
                // Membership is an exact string match.
                return in.contains(value);
            }
        };
    }

    static public HostPassThroughIntercept newFromBlockList(GlobalBlockList block_list)
    {
        return new HostPassThroughIntercept(null, block_list.denyDomains(), block_list.denyURLs());
    }
}
