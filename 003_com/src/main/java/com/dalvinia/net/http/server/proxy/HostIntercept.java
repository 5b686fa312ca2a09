/*
 * Answers any request whose Host header begins with a configured prefix with a fixed response,
 * choosing one for secure and one for plain connections; the two-argument constructor uses the
 * same response for both. It stays valid forever and never produces a request.
 */
package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

public class HostIntercept implements ProxyIntercept {

  public HostIntercept(String host, HttpResponse http_response)
  {
    this(host, http_response, http_response);
  }

  public HostIntercept(String host, HttpResponse http_response, HttpResponse https_response)
  {
    _host = host;
    _http_response = http_response;
    _https_response = https_response;
  }
  
  public HttpResponse getResponse(HttpRequest request, boolean secure)
  {
    String host = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
    // Prefix match: "example.com" also matches "example.com:8080" and "example.com.net". A missing
    // Host header means no match.
    if (host != null && host.startsWith(_host))
      return secure ? _https_response : _http_response;
    return null;
  }

  public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response)
  {
    return null;
  }

  public boolean isValid()
  {
    return true;
  }
  
  private final String _host;
  private final HttpResponse _http_response;
  private final HttpResponse _https_response;
}
