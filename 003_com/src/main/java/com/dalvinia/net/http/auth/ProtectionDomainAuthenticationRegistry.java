/*
 * Keeps authenticators keyed by URL folder so that later requests under the same path reuse the
 * authenticator created for an earlier challenge. createState reuses a registered authenticator
 * when one covers the URL and its scheme matches the challenge. Otherwise it builds a new factory
 * through the inherited createState, trims the URL to its last folder and inserts the result into
 * the domain list. getState scans that list and returns the first covering domain's factory.
 * refreshRejectedState re-points or drops the domains whose factory was rejected, and reset clears
 * the list.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ProtectionDomainAuthenticationRegistry extends AuthenticationStateRegistry {

    public ProtectionDomainAuthenticationRegistry(IdentitySupplier<?> identities) {
        super(identities);
    }

    @Override
    public void reset() {
        _domains.clear();
    }

    @Override
    public AuthenticationStateFactory createState(UrlDataSource url, DataSourceAssembler assembler, HttpResponse response, int rsp_header_index)
            throws OutOfDataError {
        // The URL may come back as several buffers; they are read here in full and only trimmed
        // later, after the lookup below.
        final ByteBuffer[] url_text = assembler.getValue(url);
        AuthenticationStateFactory authenticator = getState(url_text);
        final HeaderSet hdrs = response.getHeaders();
        if (authenticator != null) {
            // A registered authenticator is reused only when the challenge header value at
            // rsp_header_index starts with that authenticator's scheme name, ignoring case;
            // otherwise a fresh one is created.
            final byte[] scheme = hdrs.peekBytes();
            final int scheme_start = hdrs.getHeaderValueStart(rsp_header_index);
            final byte[] scheme_match = authenticator.getScheme().peekNameBytes();
            final boolean got_match = ByteArrayUtils.startsWithIgnoreCase(scheme, scheme_start, scheme_match);
            if (got_match) {
                if (DEBUG_PROGRESS) {
                    Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - discovered" + " concurrently created authenticator for URL "
                            + ByteBufferUtils.toString(url_text));
                }
                return authenticator;
            }
        }
        // Falls back to the inherited createState; when it returns null nothing is registered.
        final AuthenticationStateFactory result = createState(response, rsp_header_index);
        if (result == null) {
            return null;
        }
        // Trims url_text in place by moving buffer limits, so from here it holds only the folder
        // part of the URL.
        reduceToLastFolder(url_text);
        final ProtectedDomain zone = new ProtectedDomain(ByteBufferUtils.toByteArray(url_text), result);

        // Drops every registered domain at or below the new path (equal paths count, so this
        // replaces them). It stops at the first domain whose path contains the new one and steps
        // back so the add lands before it. With ["/a/"] and new "/a/b/", the result is ["/a/b/",
        // "/a/"]. With no containing domain, the new entry is appended.
        final ListIterator<ProtectedDomain> existing_domains = _domains.listIterator();
        while (existing_domains.hasNext()) {
            final ProtectedDomain registered_domain = existing_domains.next();
            if (registered_domain.isSubDomainOf(zone)) {
                existing_domains.remove();
            } else if (zone.isSubDomainOf(registered_domain)) {
                existing_domains.previous();
                break;
            }
        }
        existing_domains.add(zone);

        if (DEBUG_PROGRESS) {
            Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - registering new protected"
                    + " zone " + zone);
        }
        return result;
    }

    @Override
    public AuthenticationStateFactory getState(UrlDataSource url, DataSourceAssembler assembler) throws OutOfDataError {
        if (_domains.isEmpty()) {
            return null;
        }
        final ByteBuffer[] url_text = assembler.getValue(url);
        return getState(url_text);
    }

    /**
     * First-match linear scan; it relies on createState placing narrower paths ahead of the
     * domains that contain them, so the most specific folder wins.
     */
    private AuthenticationStateFactory getState(ByteBuffer[] url_text) {
        AuthenticationStateFactory result = null;
        for (ProtectedDomain protectedDomain : _domains) {
            if (protectedDomain.isInDomain(url_text)) {
                result = protectedDomain._factory;
                break;
            }
        }
        if (DEBUG_PROGRESS) {
            Debug.log.out("ProtectionDomainAuthenticationRegistry - expect authentication for URL "
                    + ByteBufferUtils.toString(url_text) + " " + result);
        }
        return result;
    }

    /**
     * Cuts the URL at its first '?'. The buffer holding it gets its limit set at that position and
     * every later buffer is emptied by setting limit to position. Buffers before it are untouched,
     * and without a '?' nothing changes.
     */
    private static void removeQuery(ByteBuffer[] url_text) {
        int query_pos = -1;
        for (int i = 0; i < url_text.length; ++i) {
            ByteBuffer fragment = url_text[i];
            if (query_pos >= 0) {
                fragment.limit(fragment.position());
            } else {
                query_pos = ByteBufferUtils.positionOf((byte) '?', fragment);
                if (query_pos >= 0) {
                    fragment.limit(query_pos);
                }
            }
        }
    }

    private static void reduceToLastFolder(ByteBuffer[] url_text) {
        removeQuery(url_text);
        for (int i = url_text.length - 1; i >= 0; --i) {
            ByteBuffer fragment = url_text[i];
            final int slash_pos = ByteBufferUtils.lastPositionOf((byte) '/', fragment);
            if (slash_pos >= 0) {
                fragment.limit(slash_pos + 1);
                for (int j = i + 1; j < url_text.length; ++j) {
                    url_text[j].limit(url_text[j].position());
                }
                return;
            }
        }
    }

    /**
     * The identity supplier decides the replacement identity. The loop does not stop at the first
     * hit, so every domain holding the rejected factory keeps its path with the new factory, or is
     * removed when no factory could be built.
     */
    @Override
    public AuthenticationStateFactory refreshRejectedState(AuthenticationStateFactory rejected, HttpResponse rejection) throws OutOfDataError {
        final HttpAuthenticationScheme scheme = rejected.getScheme();
        final Identity bypass = _identities.processRejectedIdentity(rejected.getIdentity(), null, scheme, rejection);
        final AuthenticationStateFactory result = createState(bypass, scheme);

        final ListIterator<ProtectedDomain> existing_domains = _domains.listIterator();
        while (existing_domains.hasNext()) {
            final ProtectedDomain registered_domain = existing_domains.next();
            if (registered_domain._factory == rejected) {
                if (result == null) {
                    existing_domains.remove();
                } else {
                    existing_domains.set(new ProtectedDomain(registered_domain._protected_path, result));
                }
            }
        }
        return result;
    }

    /**
     * ProtectedDomain associates an authenticator with a URL path (the authenticator will be used
     * for all URLs "stemming" from that path)
     */
    static class ProtectedDomain {
        /**
         * Folder-level URL bytes as trimmed by reduceToLastFolder, ending at the last slash.
         */
        final byte[] _protected_path;
        final AuthenticationStateFactory _factory;

        ProtectedDomain(byte[] protected_path, AuthenticationStateFactory factory) {
            _protected_path = protected_path;
            _factory = factory;
        }

        /**
         * @param url
         *            an absolute URL to be authenticated
         * @return true if the URL is "protected" by the stored factory
         */
        public boolean isInDomain(ByteBuffer[] url) {
            // Plain prefix test of the possibly multi-buffer URL against the stored folder bytes.
            return ByteBufferUtils.startsWith(url, _protected_path);
        }

        /**
         * Prefix test between stored paths; two equal paths are each a subdomain of the other.
         */
        public boolean isSubDomainOf(ProtectedDomain parentDomain) {
            return ByteArrayUtils.startsWith(_protected_path, 0, parentDomain._protected_path);
        }

        @Override
        public String toString() {
            // Decodes the path with the platform default charset.
            return new String(_protected_path) + ": " + _factory;
        }
    }

    /**
     * Ordered so narrower paths precede broader ones that contain them; see createState.
     */
    private final List<ProtectedDomain> _domains = new ArrayList<ProtectionDomainAuthenticationRegistry.ProtectedDomain>();

    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("ProtectionDomainAuthentication.debug_progress");
}
