/*
 * Defines how authentication state factories are found for a URL, created from a challenge header,
 * and replaced after a rejection, and holds the IdentitySupplier they draw identities from. The
 * protected helpers turn a challenge header into a scheme, ask the supplier for an identity, and
 * let the scheme build the factory.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

public abstract class AuthenticationStateRegistry
{
    protected AuthenticationStateRegistry(final IdentitySupplier<?> identities)
    {
        if (identities == null)
            throw new NullPointerException("identities");
        _identities = identities;
    }
    
    public abstract void reset();
    
    public abstract AuthenticationStateFactory getState(UrlDataSource url,
        DataSourceAssembler assembler) throws OutOfDataError;
    
    public abstract AuthenticationStateFactory createState(UrlDataSource url,
        DataSourceAssembler assembler, HttpResponse response, int responseHeader) throws OutOfDataError;
    
    public abstract AuthenticationStateFactory refreshRejectedState(
        AuthenticationStateFactory rejectedState, HttpResponse rejectingResponse) throws OutOfDataError;
    
    
    /**
     * Returns null when the header at authHeader names no scheme or the supplier gives no
     * identity; the supplier is called with null as its first argument.
     */
    protected AuthenticationStateFactory createState(final HttpResponse response,
        final int authHeader) throws OutOfDataError
    {
        final HttpAuthenticationScheme scheme =
            HttpAuthenticationScheme.getScheme(response.getHeaders(), authHeader);
        if (scheme == null)
            return null;
        
        return createState(_identities.getIdentity(null, scheme, response), scheme);
    }
    
    protected AuthenticationStateFactory createState(final Identity identity,
        final HttpAuthenticationScheme scheme) throws OutOfDataError
    {
        if (identity == null || scheme == null)
            return null;
        
        return scheme.createStateFactory(identity);
    }
    
    
    protected final IdentitySupplier<?> _identities;
}
