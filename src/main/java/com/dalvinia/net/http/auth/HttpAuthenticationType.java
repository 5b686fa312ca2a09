package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HeaderID;

/**
 * Known HTTP authentication types.
 */
public enum HttpAuthenticationType {
    /**
     * Each constant pairs a challenge header and status code with the request header that answers
     * it. Proxies use 407 and servers 401.
     */
    PROXY(HeaderID.PROXY_AUTHENTICATE, 407, HeaderID.PROXY_AUTHORIZATION),
    SERVER(HeaderID.WWW_AUTHENTICATE, 401, HeaderID.AUTHORIZATION)
    ;
    /** The response header used by a server to challenge you with this authentication. */
    public final HeaderID response_header;

    /** The response status code. */
    public final int response_status_code;

    /** The request header used by clients to respond to this authentication. */
    public final HeaderID request_header;

    private HttpAuthenticationType(HeaderID responseheader, int statuscode, HeaderID requestheader) {
        this.response_header = responseheader;
        this.response_status_code = statuscode;
        this.request_header = requestheader;
    }
}
