/*
 * Works as an authentication state registry that keeps no state per URL. getState always returns
 * null, createState ignores the URL and assembler, and reset has nothing to flush. Instead every
 * state is built fresh from the response and the identity supplier.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

/**
 * An authentication provider that ignores persistent state
 */
public final class UncachedAuthenticationStateRegistry
extends AuthenticationStateRegistry 
    implements ProxyAuthenticationStateFactory {

    public UncachedAuthenticationStateRegistry(IdentitySupplier<?> identities) {
        super(identities);
    }
    public AuthenticationStateFactory getState(DataSource url, 
                                               DataSourceAssembler assembler) throws OutOfDataError {
        return null;
    }
    public AuthenticationStateFactory createState(DataSource url, 
                                                  DataSourceAssembler assembler,
                                                  HttpResponse response, 
                                                  int header) throws OutOfDataError {
        return this.createState(response, header);
    }
    public void reset() {
        //we have no cached state to flush!
    }       


    /**
     * The old state's identity and scheme are handed to the identity supplier, with null as the
     * second argument, to get a replacement identity. A new state is then built for that same
     * scheme.
     */
    public AuthenticationStateFactory refreshRejectedState(AuthenticationStateFactory  oldstate, 
                                                           HttpResponse response) 
        throws OutOfDataError {
        final HttpAuthenticationScheme scheme = oldstate.getScheme();
        return this.createState
            (_identities.processRejectedIdentity
             (oldstate.getIdentity(), 
              null, 
              scheme, 
              response), scheme);
    }
    /**
     * Serves as its own proxy registry for any non-null host and port string, and returns null
     * when that string is null.
     */
    public AuthenticationStateRegistry getProxyAuthenticationRegistry(final String proxy_host_port) {
        if (proxy_host_port == null) {
            return null;
        } else {
            return this;
        }
    }
}
