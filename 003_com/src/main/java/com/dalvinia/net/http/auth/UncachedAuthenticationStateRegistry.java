/*
 * A registry that keeps nothing between requests. getState always reports no known state, and
 * createState and refreshRejectedState build a new factory on every call, so there is nothing for
 * reset to clear. The same instance acts as its own proxy registry whenever a proxy value is
 * present.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

/**
 * Super simplistic Authentication Registry that causes every request to be
 * re-authenticated from scratch, even repeat attempts
 */
public final class UncachedAuthenticationStateRegistry extends AuthenticationStateRegistry
        implements ProxyAuthenticationStateFactory {

    public UncachedAuthenticationStateRegistry(IdentitySupplier<?> identities) {
        super(identities);
    }

    @Override
    public void reset() {
    }

    @Override
    public AuthenticationStateFactory getState(UrlDataSource url, DataSourceAssembler assembler) throws OutOfDataError {
        return null;
    }

    @Override
    public AuthenticationStateFactory createState(UrlDataSource url, DataSourceAssembler assembler, HttpResponse response, int rsp_header_index)
            throws OutOfDataError {
        return createState(response, rsp_header_index);
    }

    @Override
    public AuthenticationStateRegistry getProxyAuthenticationRegistry(String proxy_value) {
        // A null proxy value means the transaction has no proxy, so no proxy registry applies.
        if (proxy_value == null) {
            /* no proxy for this transaction */
            return null;
        } else {
            return this;
        }
    }

    @Override
    public AuthenticationStateFactory refreshRejectedState(AuthenticationStateFactory rejected, HttpResponse rejection) throws OutOfDataError {
        final HttpAuthenticationScheme scheme = rejected.getScheme();
        // Only the supplier's replacement identity carries over. The new factory is not stored, so
        // a further rejection starts from the rejected factory again.
        final Identity bypass = _identities.processRejectedIdentity(rejected.getIdentity(), null, scheme, rejection);
        return createState(bypass, scheme);
    }
}
