package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.auth.basic.BasicAuthenticationScheme;
import com.dalvinia.net.http.auth.ntlm.NtlmAuthenticationScheme;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Supported HTTP authentication schemes, used for both server and proxy
 * authentication.
 */
public abstract class HttpAuthenticationScheme {

    public static final HttpAuthenticationScheme Basic = new BasicAuthenticationScheme("Basic");
    public static final HttpAuthenticationScheme Negotiate = new NtlmAuthenticationScheme("Negotiate");
    public static final HttpAuthenticationScheme NTLM = new NtlmAuthenticationScheme("NTLM");

    /**
     * This is the search order for both getScheme methods.
     */
    private static final HttpAuthenticationScheme[] SCHEMES = new HttpAuthenticationScheme[]
      {Basic, Negotiate, NTLM};

    /**
     * Matches an authentication challenge header with a scheme by a linear
     * search over the known scheme names.
     * 
     * @param headers The whole set of response headers.
     * @param hdr The header offset to check.
     * @return the authentication scheme defined in this header, or null.
     */
    public static HttpAuthenticationScheme getScheme(HeaderSet headers, int hdr) {
        byte[] content = headers.peekBytes();
        int hdrstart = headers.getHeaderValueStart(hdr);
        int hdrlen = headers.getHeaderValueLength(hdr);
        for ( HttpAuthenticationScheme scheme : SCHEMES ) {
            if ( ByteArrayUtils.startsWithIgnoreCase(content, hdrstart, scheme._name_bts) ) {
                int schemelen = scheme._name_bts.length;
                // The name must fill the whole value or be followed by a space. Otherwise "NTLMx"
                // would be taken for NTLM.
                if ( hdrlen == schemelen || content[hdrstart + schemelen] == ' ' ) {
                    return scheme;
                }
            }
        }
        return null;
    }

    /** @return the scheme with the given name, ignoring case, or null. */
    public static HttpAuthenticationScheme getScheme(String name) {
        for ( HttpAuthenticationScheme scheme : SCHEMES ) {
            // equalsIgnoreCase is false for null, so a null name returns null.
            if ( scheme._name.equalsIgnoreCase(name) )
                return scheme;
        }
        return null;
    }

    public static HttpAuthenticationScheme[] values() {
        // A clone is returned so callers cannot alter the shared lookup array.
        return SCHEMES.clone();
    }

    protected HttpAuthenticationScheme(String name) {
        _name = name;
        _name_bts = name.getBytes();
    }

    /** @returns The human readable string representation of this authentication handler's name. */
    public final String getName() {
        return _name;
    }

    /** @returns the underlying byte array, without any boundary checks. */
    final byte[] peekNameBytes() {
        return _name_bts;
    }

    /**
     * @param type Request or response header type (auth or proxy-auth).
     * @return "Xxxx-Yyyyy: Scheme ", with Xxxx-Yyyyy From the type field and Scheme from this instance.
     */
    public final ByteBuffer getRequestHeaderNameAndPrefix( HttpAuthenticationType type ) {
        ByteBuffer baseval;
        // EnumMap is not thread-safe, so the per-type cache is filled under the instance lock.
        synchronized (this) {
            baseval = _header_prefixes.get(type);
            if ( null == baseval ) {
                byte[] headername = type.request_header.getBytes();
                // The layout is header name, ": ", scheme name, then a space. For example, a
                // 13-byte header name with "Basic" takes 13 + 2 + 5 + 1 = 21 bytes.
                baseval = ByteBuffer.allocate( headername.length + 2 + _name_bts.length + 1 );
                baseval.put(headername);
                baseval.put((byte)':');
                baseval.put((byte)' ');
                baseval.put(_name_bts);
                baseval.put((byte)' ');
                // After flip, the position is 0 and the limit is the end of the written prefix.
                baseval.flip();
                _header_prefixes.put(type, baseval);
            }
        }
        // Each caller gets its own position and limit, and cannot write into the cached bytes.
        return baseval.asReadOnlyBuffer();
    }

    /**
     * @param previous Original request that required authentication.
     * @param request New request with authentication.
     * @return true iff the new request has a valid form for this authentication type.
     */
    public abstract boolean isRequestValidFollowupTo(ByteBuffer previous, ByteBuffer request);

    /**
     * Creates a record keeper and code for creating authentication headers for this scheme.
     * Some schemes are stateless, but others like NTLM require keeping track of what has
     * gone before.
     * 
     * @param id The identity to authenticate as.
     * @return The factory for the authentication state of this scheme.
     */
    public abstract AuthenticationStateFactory createStateFactory(Identity id) throws OutOfDataError;

    /**
     * @param header_value Either a request's Authorization value or a response's WWW-Authenticate challenge.
     * @return The identity used to authenticate in this request or response, or null if no identity is presented in this header.
     */
    public abstract FixedIdentity extractIdentity(ByteBuffer header_value);

    /**
     * @return The fields required to log into this authentication
     *   scheme.  By default, just the username and password.
     */
    public EnumSet<IdentityField> getRequiredFields() {
        return EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD);
    }

    /**
     * @return true iff the required fields for this scheme are
     *   defined in the passed identity.
     */
    public boolean validateIdentity(Identity id) {
        for ( IdentityField field : getRequiredFields() ) {
            // A field counts as present only if its source is non-null.
            if ( field.getSource(id) == null ) 
                return false;
        }
        return true;
    }

    protected final String _name;
    private final byte[] _name_bts;

    private final EnumMap<HttpAuthenticationType, ByteBuffer> _header_prefixes = new EnumMap<HttpAuthenticationType, ByteBuffer>(HttpAuthenticationType.class);
}
