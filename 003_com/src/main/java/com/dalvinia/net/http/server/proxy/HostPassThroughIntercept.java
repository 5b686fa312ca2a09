/*
 * Holds up to three optional rules: a domain allow rule, a domain deny rule and a URL deny rule.
 * getResponse returns a 503 error response when the request's domain fails the allow rule or hits
 * the deny rule, or when its full URL hits the URL rule, and null otherwise. A null rule is
 * skipped. Rules are built from string sets by newDomainFilter, or from the live global block list
 * by getInstance and newFromBlockList.
 */
package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Set;

// this guy makes sure the proxy server does not service domains or urls 
// that are not allowed according to a list of domains managed on
// the proxy server as properties.
//
public class HostPassThroughIntercept implements ProxyIntercept {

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

  public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response)
  {
    return null;
  }
  
  public static boolean recognizeDomain(Rule rule, HttpRequest request)
  {
    // The URL's host is preferred and the Host header is the fallback. With neither, the result is
    // false: an allow rule then rejects the request, while a deny rule lets it through.
    String domain = request.getRequestLine().getUrl().getHost();
    if (domain == null)
    {
      domain = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
      if (domain == null)
        return false;
    }
    
    // try the full domain, then each parent domain (keeping the leading dot)
    int index = Integer.MAX_VALUE;
    // For "a.b.com" the rule sees "a.b.com", ".b.com", then ".com". Searching from index 1 skips
    // the leading dot of an already-shortened name, and the loop stops when no further dot exists.
    // A rule entry "b.com" matches only that exact host, while ".b.com" covers every subdomain.
    do
    {
      if (rule.recognize(domain))
        return true;
      index = domain.indexOf('.', 1);
      if (index > 0)
        domain = domain.substring(index);
    }
    while (index > 0);
    
    return false;
  }

  public HttpResponse getResponse(HttpRequest request, boolean secure)
  {
    HttpResponse rv = null;
    
    // Domain checks run first; the URL rule is consulted only when the domain passed.
    if ((_domain_allow != null && !recognizeDomain(_domain_allow, request)) ||
        (_domain_deny != null && recognizeDomain(_domain_deny, request)))
      rv = HttpResponseFactory.createErrorResponse(
          request.getRequestLine().getVersion(), 503, "domain not eligible for recording");

    
    if (rv == null && 
        _url_deny != null && 
        _url_deny.recognize(request.getFullURL(secure)))
      rv = HttpResponseFactory.createErrorResponse(
          request.getRequestLine().getVersion(), 503, "URL not eligible for recording");
    
    return rv;
  }
  
  public static HostPassThroughIntercept getInstance()
  {
    // The shared instance is built once from the global block list. Its rules read that list live,
    // so later blocks take effect without rebuilding.
    if (_global_block_list_instance == null)
    {
      GlobalBlockList gbl = GlobalBlockList.getInstance();
      _global_block_list_instance = newFromBlockList(gbl);
    }
    return _global_block_list_instance;
  }
  
  public static HostPassThroughIntercept newDomainFilter(
      Set<String> allow_domains, Set<String> deny_domains)
  {
    return new HostPassThroughIntercept(
        newRuleFromSet(allow_domains),
        newRuleFromSet(deny_domains),
        null);
  }
  
  public static Rule newRuleFromSet(final Set<String> in)
  {
    // A null set gives a null rule, which disables that check; an empty set as the allow rule
    // rejects every domain.
    if (in == null)
      return null;
    
    return new Rule(){
      public boolean recognize(String o)
      {
        return in.contains(o);
      }
    };
  }
  
  public static HostPassThroughIntercept newFromBlockList(GlobalBlockList gbl)
  {
    return new HostPassThroughIntercept(null, gbl.denyDomains(), gbl.denyURLs());
  }
  
  public interface Rule {public boolean recognize(String s);}

  private static HostPassThroughIntercept _global_block_list_instance;

  private Rule _domain_allow;
  private Rule _domain_deny;
  private Rule _url_deny;
}
