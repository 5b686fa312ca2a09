/*
 * Looks up identities by realm, using the null key as a default for any realm without an entry of
 * its own. This base class never offers a replacement for rejected credentials.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpResponse;

import java.util.Collections;
import java.util.Map;

/**
 * The simple base identity source, with hardcoded values.
 */
public class IdentitySupplier<I extends Identity> {

    public IdentitySupplier(Map<String, I> ids) {
        if ( null == ids )
            throw new NullPointerException("identities");
        _identities = ids;
    }

    public IdentitySupplier(I id) {
        // A single identity is stored under the null key so every realm receives it; a null
        // identity gives an empty map, and every lookup then returns null.
        _identities = null != id ? Collections.singletonMap(null, id) : Collections.<String,I>emptyMap();
    }

    public I getIdentity(String realm, HttpAuthenticationScheme scheme, HttpResponse response) {
        return lookupIdentity(realm, _identities);
    }

    protected static <I extends Identity> I lookupIdentity(String realm, Map<String,I> identities) {
        I id = identities.get(realm);
        // Example: with the map {null: A}, the realm "intranet" misses and then falls back to A.
        if ( id == null && realm != null ) {
            id = identities.get(null);
        }
        return id;
    }

    public Identity processRejectedIdentity(Identity attempted, String realm, HttpAuthenticationScheme scheme, HttpResponse response) {
        return null;
    }

    protected final Map<String, I> _identities;
}
