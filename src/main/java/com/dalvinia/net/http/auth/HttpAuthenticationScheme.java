/*
 * Base for HTTP authentication schemes and the fixed set of four known scheme instances. Static
 * getScheme methods pick a scheme by matching its name, either against the start of a header value
 * or against a plain string, trying Basic, Negotiate, NTLM, then Bearer in that order. Each
 * instance lazily caches, per authentication type, the bytes of "header: scheme " for writing
 * requests. Subclasses supply the per-scheme logic for checking follow-ups, creating state
 * factories and extracting identities.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.auth.basic.BasicAuthenticationScheme;
import com.dalvinia.net.http.auth.ntlm.NtlmAuthenticationScheme;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;

public abstract class HttpAuthenticationScheme {

  protected HttpAuthenticationScheme(String name) {
    _name = name;
    // The name bytes use the platform default charset and are reused both for header prefixes and
    // for case-insensitive matching in getScheme.
    _name_bts = name.getBytes();
  }

  public final String getName() {
    return _name;
  }

  final byte[] peekNameBytes() {
    return _name_bts;
  }

  /**
   * This works like other ByteBuffer methods in that the prefix returned is
   * self-incrementing. Call rewind on it before you try reading a second time.
   *
   * @param type the authentication type whose request header is used
   * @return a read-only buffer holding "header: scheme "
   */
  public final ByteBuffer getRequestHeaderNameAndPrefix(HttpAuthenticationType type) {
    // Built once per type under the instance lock and kept in the map; callers only ever get a
    // read-only view with its own position, so reading it never moves the cached buffer. The
    // length is header name + 2 for ": " + scheme name + 1 for the trailing space, e.g. 13 + 2 + 5
    // + 1 = 21 for a 13-byte header name and "Basic".
    ByteBuffer prefix;
    synchronized (this) {
      prefix = _header_prefixes.get(type);
      if (prefix == null) {
        byte[] headername = type.request_header.getBytes();
        prefix = ByteBuffer.allocate(headername.length + 2
                + _name_bts.length + 1);
        prefix.put(headername);
        prefix.put((byte) ':');
        prefix.put((byte) ' ');
        prefix.put(_name_bts);
        prefix.put((byte) ' ');
        // Flipping sets position 0 and limit to the bytes written, so every view starts at the
        // beginning of the prefix.
        prefix.flip();
        _header_prefixes.put(type, prefix);
      }
    }
    return prefix.asReadOnlyBuffer();
  }

  public abstract boolean isRequestValidFollowupTo(ByteBuffer authentication,
          ByteBuffer challenge);

  public abstract AuthenticationStateFactory createStateFactory(Identity identity) throws OutOfDataError;

  public abstract FixedIdentity extractIdentity(ByteBuffer request_id);

  /**
   * Subclasses may override this; validateIdentity relies on it to decide which fields must be
   * present.
   */
  public EnumSet<IdentityField> getRequiredFields() {
    return EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD);
  }

  /**
   * An identity fails as soon as any required field has a null source; fields outside the required
   * set are not checked.
   */
  public boolean validateIdentity(Identity id) {
    for (IdentityField param : getRequiredFields()) {
      if (param.getSource(id) == null) {
        return false;
      }
    }
    return true;
  }

  protected final String _name;
  private final byte[] _name_bts;
  private final EnumMap<HttpAuthenticationType, ByteBuffer> _header_prefixes
          = new EnumMap<HttpAuthenticationType, ByteBuffer>(
                  HttpAuthenticationType.class);

  /**
   * Compares the header value's start with each scheme name, ignoring case, and then requires
   * either that the value is exactly the name or that a space follows it. So "basic dXNlcg=="
   * matches Basic, while a longer word that only starts with a scheme name is rejected. Returns
   * null if nothing matches.
   */
  public static HttpAuthenticationScheme getScheme(HeaderSet headers, int hdr) {
    byte[] content = headers.peekBytes();
    int hdrstart = headers.getHeaderValueStart(hdr);
    int hdrlen = headers.getHeaderValueLength(hdr);

    for (HttpAuthenticationScheme scheme : SCHEMES) {
      if (ByteArrayUtils.startsWithIgnoreCase(content, hdrstart,
              scheme._name_bts)) {
        int schemelen = scheme._name_bts.length;
        if (hdrlen == schemelen || content[hdrstart + schemelen] == ' ') {
          return scheme;
        }
      }
    }
    return null;
  }

  /**
   * Exact name match ignoring case, in SCHEMES order; unknown names give null.
   */
  public static HttpAuthenticationScheme getScheme(String name) {
    for (HttpAuthenticationScheme scheme : SCHEMES) {
      if (scheme._name.equalsIgnoreCase(name)) {
        return scheme;
      }
    }
    return null;
  }
  public static final HttpAuthenticationScheme Basic = new BasicAuthenticationScheme(
          "Basic");
  public static final HttpAuthenticationScheme Negotiate = new NtlmAuthenticationScheme(
          "Negotiate");
  public static final HttpAuthenticationScheme NTLM = new NtlmAuthenticationScheme(
          "NTLM");
  public static final HttpAuthenticationScheme Bearer = new BearerAuthenticationScheme(
          "Bearer");
  /**
   * The order of this array is the search order for both getScheme methods.
   */
  private static final HttpAuthenticationScheme[] SCHEMES = new HttpAuthenticationScheme[]{
    Basic, Negotiate, NTLM, Bearer};

  /**
   * Returns a copy so callers cannot reorder or replace entries in the shared registry.
   */
  public static HttpAuthenticationScheme[] values() {
    return SCHEMES.clone();
  }
}
