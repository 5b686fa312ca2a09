/*
 * Selects parts of an HTTP message: the content, the headers, the start line, or two fixed
 * combinations of them. It also serves as the registry of every available filter, the header
 * filters included. Each constant's capture and captureText switch on the constant. EVERYTHING and
 * NOT_CONTENT call the static varargs helpers, which join the parts in the order start line,
 * headers, content and skip any part that yields null. Lookup and listing build a fresh list on
 * each call: first the enum constants in declaration order, then one header filter for each of a
 * fixed set of HeaderIDs.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.List;

/** Selects specific portions of an HTTP message. */
public enum HttpMessageFilters
  implements HttpMessageFilter {

  /**
   * Returns HTTP content data.
   */
  CONTENT,
  HEADERS,
  START_LINE,
  // Combinations of the entries above:
  EVERYTHING,
  NOT_CONTENT,
  ;

  /** Returns English identifier */
  public String uniqueIdentifier()
  {
    // Enum's default toString gives the constant name, for example "NOT_CONTENT". findFilter
    // matches against this name, while the overridden toString below returns display text.
    return super.toString();
  }

  @Override
  public String toString()
  {
    // Every constant has a case here. The default branch is reached only if a constant is added
    // without a matching case, and the same holds in capture and captureText.
    switch(this) {
      case CONTENT:
        return TextFactory.getText("Content");
      case HEADERS:
        return TextFactory.getText("Headers");
      case START_LINE:
        return TextFactory.getText("Start_Line");
      case EVERYTHING:
        return TextFactory.getText("Everything");
      case NOT_CONTENT:
        return TextFactory.getText("Start_Line_and_Headers");
      default:
        throw new UnsupportedOperationException("Unreachable code?");
    }
  }

  public ByteArrayBuffer capture(BaseMessage response)
  {
    switch(this) {
      case CONTENT:
        return response.getContent();
      case HEADERS:
        // Wraps the header block's raw bytes, with getLength giving how many bytes of them count
        // as data.
        return new ByteArrayBuffer(response.getHeaders().peekBytes(),
                                   response.getHeaders().getLength());
      case START_LINE:
        return response.getStartLine().getBytesWithLineTerminators();
      case EVERYTHING:
        // Bytes are joined in the order start line, headers, content, so the parts keep the layout
        // of the message.
        return capture(response,START_LINE,HEADERS,CONTENT);
      case NOT_CONTENT:
        return capture(response,START_LINE,HEADERS);
      default:
        throw new UnsupportedOperationException("Unreachable code?");
    }
  }

  public String captureText(BaseMessage response)
  {
    switch(this) {
      case CONTENT:
        return response.getTextContent();
      case HEADERS:
        return response.getHeaders().toString();
      case START_LINE:
        // The start-line text is taken from its byte buffer, so it includes the line terminators.
        return response.getStartLine().getBytesWithLineTerminators().toString();
      case EVERYTHING:
        return captureText(response,START_LINE,HEADERS,CONTENT);
      case NOT_CONTENT:
        return captureText(response,START_LINE,HEADERS);
      default:
        throw new UnsupportedOperationException("Unreachable code?");
    }
  }

  public boolean requiresContent()
  {
    // Only CONTENT and EVERYTHING read the body. NOT_CONTENT, HEADERS and START_LINE can run
    // without it.
    return this==CONTENT||this==EVERYTHING;
  }

  //
  // Factory methods
  //

  public static HttpMessageFilter headerFilter(HeaderID id)
  {
    return new HttpHeaderMessageFilter(id);
  }

  /**
   * Keeps only the filters whose captureText returns non-null for this response. For example, a
   * header filter stays only when its header lookup yields a value.
   */
  public static List<HttpMessageFilter> getAllFilters(HttpResponse response)
  {
    List<HttpMessageFilter> result = new ArrayList<HttpMessageFilter>();
    for (HttpMessageFilter filter : getAllFilters())
    {
      final String value = filter.captureText(response);
      if (value != null)
        result.add(filter);
    }
    return result;
  }

  public static HttpMessageFilter findFilter(String id)
  {
    for (HttpMessageFilter filter : getAllFilters())
    {
      // Matching ignores case, so "content" finds CONTENT. A header filter matches its "Header(" +
      // name + ")" form.
      if (filter.uniqueIdentifier().equalsIgnoreCase(id))
        return filter;
    }
    // When nothing matches, an exception is thrown, so callers never get null back.
    throw new IllegalArgumentException("Can't recognize: "+id);
  }

  /**
   * A header filter built here is a new instance each time. It still equals earlier ones for the
   * same HeaderID, because equality is by id and class.
   */
  private static List<HttpMessageFilter> getAllFilters()
  {
    List<HttpMessageFilter> result = new ArrayList<HttpMessageFilter>();
    for (HttpMessageFilter filter : HttpMessageFilters.values())
    {
      result.add(filter);
    }
    result.add(headerFilter(HeaderID.AGE));
    result.add(headerFilter(HeaderID.ALLOW));
    result.add(headerFilter(HeaderID.CACHE_CONTROL));
    result.add(headerFilter(HeaderID.CONNECTION));
    result.add(headerFilter(HeaderID.CONTENT_DISPOSITION));
    result.add(headerFilter(HeaderID.CONTENT_ENCODING));
    result.add(headerFilter(HeaderID.CONTENT_LANGUAGE));
    result.add(headerFilter(HeaderID.CONTENT_LENGTH));
    result.add(headerFilter(HeaderID.CONTENT_LOCATION));
    result.add(headerFilter(HeaderID.CONTENT_MD5));
    result.add(headerFilter(HeaderID.CONTENT_RANGE));
    result.add(headerFilter(HeaderID.CONTENT_TYPE));
    result.add(headerFilter(HeaderID.DATE));
    result.add(headerFilter(HeaderID.ETAG));
    result.add(headerFilter(HeaderID.EXPECT));
    result.add(headerFilter(HeaderID.KEEP_ALIVE));
    result.add(headerFilter(HeaderID.LAST_MODIFIED));
    result.add(headerFilter(HeaderID.LOCATION));
    result.add(headerFilter(HeaderID.PRAGMA));
    result.add(headerFilter(HeaderID.PROXY_AGENT));
    result.add(headerFilter(HeaderID.PROXY_AUTHENTICATE));
    result.add(headerFilter(HeaderID.PROXY_CONNECTION));
    result.add(headerFilter(HeaderID.RETRY_AFTER));
    result.add(headerFilter(HeaderID.SERVER));
    result.add(headerFilter(HeaderID.SET_COOKIE));
    result.add(headerFilter(HeaderID.TRANSFER_ENCODING));
    result.add(headerFilter(HeaderID.UPGRADE));
    result.add(headerFilter(HeaderID.VARY));
    result.add(headerFilter(HeaderID.VIA));
    result.add(headerFilter(HeaderID.WARNING));
    result.add(headerFilter(HeaderID.WWW_AUTHENTICATE));

    return result;
  }

  public static ByteArrayBuffer capture(BaseMessage response, HttpMessageFilter... filters)
  {
    // Starts empty, so an empty filter list gives an empty buffer, not null.
    ByteArrayBuffer result = new ByteArrayBuffer();
    for (HttpMessageFilter filter : filters)
    {
      final ByteArrayBuffer buffer = filter.capture(response);
      if (buffer != null)
        result.addBytes(buffer.peekByteArray(),0,buffer.getDataLength());
    }
    return result;
  }

  public static String captureText(BaseMessage response, HttpMessageFilter... filters)
  {
    StringBuilder result=new StringBuilder();
    for (HttpMessageFilter filter : filters)
    {
      final String text = filter.captureText(response);
      if (text != null)
        result.append(text);
    }
    // Gives an empty string when every filter returns null or none are passed.
    return result.toString();
  }

}
