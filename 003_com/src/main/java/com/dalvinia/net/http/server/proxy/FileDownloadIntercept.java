/*
 * Serves one file's content as the response to requests whose host/path/query string matches a
 * configured value exactly, for a limited number of uses. getResponse checks the match and the
 * remaining count, spends one use, then calls makeResponse. makeResponse builds the response from
 * the file on first success and returns that same object on later calls. The counter and the
 * cached response are mutable state shared by every call on the instance.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.io.File;

/**
 * FileDownloadIntercept answers requests for a given host/path/query
 * with the content of a file, as long as its usage counter allows.
 */

public class FileDownloadIntercept implements ProxyIntercept {

  public FileDownloadIntercept(
      String hostPathQuery,
      File responseData,
      int usageCounter,
      boolean closeConnection)
  {
    _usage_counter = usageCounter;
    _response_data = responseData;
    _host_path_query = hostPathQuery;
    _close_connection = closeConnection;
  }

  public HttpResponse getResponse(HttpRequest request, boolean secure)
  {
    // A non-matching request or a spent counter yields null, meaning this intercept does not
    // answer; with usageCounter 2, the third matching request gets null.
    if (!request.getHostPathQuery().equals(_host_path_query) || !isValid())
      return null;

    // The use is spent before the response is built, so a request that hits a file read failure
    // still consumes one use.
    _usage_counter--;
    return makeResponse();
  }

  private HttpResponse makeResponse()
  {
    // Only a successful build is cached; after a failure the next call tries the file again.
    if (_response == null)
      try {
        _response = HttpResponseFactory.createWithFileContent(_response_data, _close_connection);
      } catch (Exception e) {
        Debug.log.out("FileDownloadIntercept.makeResponse()", e);
        // The error response is not stored in _response, so each failed call builds a new one.
        return HttpResponseFactory.createExceptionResponse("Unable to export file.", e, 404, "File not found");
      }
    return _response;
  }

  public HttpRequest getRequest(HttpTransaction transaction, HttpResponse response)
  {
    return null;
  }

  public boolean isValid()
  {
    // Zero or a negative count means exhausted, so an intercept constructed with 0 never answers.
    if (_usage_counter > 0)
      return true;
    return false;
  }
 
  private int _usage_counter;
  private String _host_path_query;
  private File _response_data;
  private HttpResponse _response;
  private boolean _close_connection = false;
}
