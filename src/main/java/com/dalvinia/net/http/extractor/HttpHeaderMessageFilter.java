/*
 * Captures the value of one HTTP header, chosen by its HeaderID, from a message. It never needs
 * the message content. captureText reads the canonical header value, and capture turns that text
 * into bytes using the platform default charset. When the header text is null, capture also
 * returns null rather than an empty buffer.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/** Represents a specific header */
public class HttpHeaderMessageFilter implements HttpMessageFilter, Serializable {

  public HttpHeaderMessageFilter(HeaderID id) {
    _id=id;
  }

  public boolean equals(Object o) {
    if (o == null)
      return false;
    // Classes must match exactly, so a subclass instance with the same id is never equal, which
    // matches hashCode mixing in getClass().hashCode().
    if (o.getClass()!=getClass())
      return false;
    else
      return _id.equals(((HttpHeaderMessageFilter)o)._id);
  }

  public int hashCode() {
    return _id.hashCode()^getClass().hashCode();
  }

  @Override
  public String toString() {
    return TextFactory.getText("X_Header", new Object[]{_id.getName()});
  }

  public String uniqueIdentifier() {
    return "Header("+_id.getName()+")";
  }

  public boolean requiresContent() {
    return false;
  }
  public String captureText(BaseMessage response) {
    return response.getHeaders().getCanonicalHeaderValueByID(_id);
  }

  public ByteArrayBuffer capture(BaseMessage response) {
    final String result=captureText(response);
    if (result == null)
      return null;
    else {
      final byte[] result_bytes = result.getBytes();
      return new ByteArrayBuffer(result_bytes, result_bytes.length);
    }
  }

  // Serialization:

  private final HeaderID _id;
  private static final long serialVersionUID = -7644726465709009686L;
}
