package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpResponse;

import java.util.HashMap;

/**
 * Supplies identities from an internal cache and the shared UI cache,
 * and prompts the user for credentials if none are found.
 */
public class InteractiveIdentitySupplier extends IdentitySupplier<FixedIdentity> {
    public InteractiveIdentitySupplier() {
        super(new HashMap<String, FixedIdentity>());
    }

    public void addIdentity(String realm, FixedIdentity id) {
        _identities.put(realm, id);
    }

    /**
     * The lookup order is own realm, shared realm, own default, then shared default. Entries in
     * this supplier shadow the shared cache.
     */
    FixedIdentity getCachedIdentity(String realm) {
        // Return the identity associated with the specific realm if we have it
        FixedIdentity id = _identities.get(realm);
        // Otherwise lookup the realm in the shared cache
        if (id == null) {
            id = UiPromptAccess.INSTANCE.peekCachedIdentity(realm);
        }
        // If no id was found and a specific realm was requested try returning an id
        // for the null realm as well
        if (id == null && realm != null) {
            id = _identities.get(null);
            if (id == null) {
                id = UiPromptAccess.INSTANCE.peekCachedIdentity((String)null);
            }
        }
        return id;
    }

    @Override
    public FixedIdentity getIdentity(final String realm, final HttpAuthenticationScheme scheme, final HttpResponse response) {
        FixedIdentity id = getCachedIdentity(realm);
        if(id == null) {
            // The user is prompted only when both caches miss. A null answer is not cached, so the
            // next call prompts again.
            id = UiPromptAccess.INSTANCE.requestCredentials(new InteractivePromptContext(scheme, realm, response));
            if(id != null) {
                /* Add the new identity to the internal cache for quick lookup. */
                addIdentity(realm, id);
            }
        }
        return id;
    }

    /**
     * Returning "rejected" means no better identity. Null is returned only when the shared cache
     * answered null.
     */
    private Identity cancelIdentity(String realm, Identity rejected) {
        /* Drop the rejected credentials from the internal cache.  If there were none,
         * let the shared cache handle the rejection and offer a replacement. */
        boolean changed = _identities.remove(realm) != null;
        Identity replacement = null;
        if (!changed) {
            // This step is reached only if this supplier held nothing for the realm.
            replacement = UiPromptAccess.INSTANCE.updateCacheForRejectedIdentity(rejected, realm);
            if(replacement != rejected) {
                return replacement;
            }
        }
        return rejected;
    }

    @Override
    public Identity processRejectedIdentity(Identity attempted, String realm, final HttpAuthenticationScheme scheme, HttpResponse response) {
        Identity better = cancelIdentity(realm, attempted);
        // The null-realm default is tried only when the realm step returned null, not when it
        // returned the rejected identity.
        if ( null == better && null != realm )
            better = cancelIdentity(null, attempted);
        if ( null != better && better != attempted ) {
            return better;
        } else {
            // Identities that are not FixedIdentity reach the prompt as null.
            final FixedIdentity rejected = (attempted instanceof FixedIdentity) ? (FixedIdentity)attempted : null;
            FixedIdentity id = UiPromptAccess.INSTANCE
                    .requestCredentials(new InteractivePromptContext(scheme, realm, response) {
                        @Override
                        public FixedIdentity promptNow(
                                InteractiveCredentialsPrompt prompt) {
                            // This routes to replaceRejectedCredentials so the prompt can show
                            // what was rejected.
                            return prompt.replaceRejectedCredentials(rejected, _scheme, _message);
                        }
                    });
        if ( null != id) {
            // The new identity is cached under the realm it was asked for, which may be null.
            addIdentity(realm, id);
        }
        return id;
    }
    }
}
