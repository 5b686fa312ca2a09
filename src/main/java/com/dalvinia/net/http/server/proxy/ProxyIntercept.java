package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A null from getResponse means this intercept does not handle the request. When isValid is false,
 * the intercept can be dropped.
 */
public interface ProxyIntercept {

  // check for request/response matches
  HttpResponse getResponse(HttpRequest request, boolean secure);
  @Deprecated
  HttpRequest getRequest(HttpTransaction transaction, HttpResponse response);
  
  // return true if the intercept is still valid, something
  // might dispose of this guy in the future
  boolean isValid();
}
