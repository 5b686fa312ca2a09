/*
 * Maps URL folder prefixes to authentication state factories, so that once a challenge for one URL
 * has been answered, later URLs below the same folder reuse that state. createState strips the
 * query and file name from the challenged URL and inserts the folder into an ordered list.
 * getState walks that list and returns the first prefix match. refreshRejectedState rebinds or
 * drops every folder tied to a rejected factory. The list is kept with each folder ahead of any
 * broader folder that encloses it, so the first match is the most specific one.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Repository to store authentication associated with protected
 * domains, that is the most basic form of authentication persistence.
 */
public class ProtectionDomainAuthenticationRegistry extends AuthenticationStateRegistry {

    /**
     * Creates a registry where known authentication is applied to every
     * URL below the folder it was requested for.
     */
    public ProtectionDomainAuthenticationRegistry(IdentitySupplier<?> identities) {
        super(identities);
    }

    @Override
    public void reset() {
        // Drops every registered folder, so lookups return null until a new challenge has been
        // answered.
        _domains.clear();
    }

    @Override
    public AuthenticationStateFactory getState(DataSource url, DataSourceAssembler assembler) throws OutOfDataError {
        /* Skip evaluating the URL when no domains are registered. */
        if ( _domains.isEmpty() )
            return null;
        else
            return getState( DataSourceAssembler.getValue(assembler, url) );
    }

    /**
     * Linear search that stops at the first folder whose bytes are a prefix of the URL. Because
     * createState inserts narrower folders ahead of the folders that enclose them, this is the
     * deepest registered match; null means no folder matches.
     */
    private AuthenticationStateFactory getState(ByteBuffer[] url) {
        AuthenticationStateFactory result = null;
        for ( ProtectedDomain pd : _domains ) {
            if ( pd.isInDomain(url) ) {
                result = pd._factory;
                break;
            }
        }
        if ( DEBUG_PROGRESS )
            Debug.log.out("ProtectionDomainAuthenticationRegistry - expect authentication for URL " + ByteBufferUtils.toString(url) + " " + result);
        return result;
    }

    @Override
    public AuthenticationStateFactory createState( DataSource url, DataSourceAssembler assembler, HttpResponse response, int header ) throws OutOfDataError {
        /*
         * Another thread could already have registered an authentication
         * state for this URL, so check for one first.
         */
        ByteBuffer[] urldata = DataSourceAssembler.getValue(assembler, url);
        AuthenticationStateFactory authenticator = getState(urldata);
        HeaderSet headers = response.getHeaders();
        // An existing factory is reused only when the challenge header value begins with its
        // scheme name, compared ignoring case. A URL already covered by Basic state but now
        // challenged with NTLM falls through and gets fresh state.
        if ( authenticator != null && ByteArrayUtils.startsWithIgnoreCase(headers.peekBytes(), headers.getHeaderValueStart(header), authenticator.getScheme().peekNameBytes()) ) {
            /* This is the same type of authentication already in use for this URL.  Just use it. */
            if ( DEBUG_PROGRESS )
                Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - discovered concurrently created authenticator for URL " + ByteBufferUtils.toString(urldata));
            return authenticator;
        }

        // The state is built from the challenge header; if this returns null, nothing is
        // registered.
        authenticator = createState(response, header);
        if ( null == authenticator )
            return null;

        // Trims the assembled URL buffers in place, so the path that gets registered is the
        // enclosing folder.
        reduceToLastFolder(urldata);

        ProtectedDomain freshdomain = new ProtectedDomain( ByteBufferUtils.toByteArray(urldata), authenticator );
        // Keeps the list ordered. Entries at or below the new folder are removed because it now
        // covers them, and an equal path is replaced this way. At the first entry that encloses
        // the new folder, the iterator steps back so that add inserts ahead of it. With no
        // enclosing entry, the folder goes at the end.
        ListIterator<ProtectedDomain> li = _domains.listIterator();
        while ( li.hasNext() ) {
            ProtectedDomain pd = li.next();
            if ( pd.isSubDomainOf(freshdomain) )
                li.remove();
            else if ( freshdomain.isSubDomainOf(pd) ) {
                li.previous();
                break;
            }
        }
        li.add(freshdomain);
        if ( DEBUG_PROGRESS )
            Debug.log.out("ProtectionDomainAuthenticationRegistry.createState - registering new protected zone " + freshdomain);
        return authenticator;
    }

    /**
     * Cuts the URL at the first '?' across the array: the buffer holding it gets its limit set
     * there, and every later buffer is emptied by setting its limit to its position.
     */
    private static void removeQuery(ByteBuffer[] path) {
        int query = -1;
        for ( int b = 0; b < path.length; ++b ) {
            ByteBuffer bb = path[b];
            if ( query >= 0 )
                bb.limit( bb.position() );
            else {
                query = ByteBufferUtils.positionOf((byte)'?', bb);
                if ( query >= 0 )
                    bb.limit(query);
            }
        }
    }
    

    /**
     * Scans backwards for the last '/', keeps it, and empties every later buffer, so
     * /app/dir/page.jsp?x=1 becomes /app/dir/. With no '/' anywhere, only the query is removed.
     */
    private static void reduceToLastFolder(ByteBuffer[] path) {
        removeQuery(path);
        for ( int b = path.length - 1; b >= 0 ; --b ) {
            ByteBuffer bb = path[b];
            int foldersep = ByteBufferUtils.lastPositionOf( (byte)'/', bb );
            if ( foldersep >= 0 ) {
                bb.limit( foldersep + 1 );
                for ( int later = b + 1; later < path.length; ++later )
                    path[later].limit( path[later].position() );
                break;
            }
        }
    }

    @Override
    public AuthenticationStateFactory refreshRejectedState(AuthenticationStateFactory oldstate, HttpResponse response) throws OutOfDataError {
        HttpAuthenticationScheme scheme = oldstate.getScheme();
        // The realm is passed as null, and the new state is built for the same scheme with
        // whatever identity the supplier returns.
        AuthenticationStateFactory replacement = createState( _identities.processRejectedIdentity(oldstate.getIdentity(), null, scheme, response), scheme );
        ListIterator<ProtectedDomain> domaincache = _domains.listIterator();
        // Every folder bound to the rejected factory is rebound to the replacement under the same
        // path, or removed when there is no replacement, so later lookups never return the
        // rejected state.
        while ( domaincache.hasNext() ) {
            ProtectedDomain pd = domaincache.next();
            if ( pd._factory != oldstate )
                continue;
            else if ( null == replacement )
                domaincache.remove();
            else
                domaincache.set( new ProtectedDomain(pd._protected_path, replacement) );
        }

        return replacement;
    }

    static class ProtectedDomain {
        final byte[] _protected_path;
        final AuthenticationStateFactory _factory;

        ProtectedDomain(byte[] protectedpath, AuthenticationStateFactory factory) {
            this._protected_path = protectedpath;
            this._factory = factory;
        }

        /** @returns true iff the passed URL is protected. */
        public boolean isInDomain(ByteBuffer[] url) {
            // Prefix test over the concatenated remaining bytes of the URL buffers.
            return ByteBufferUtils.startsWith(url, _protected_path);
        }

        /** @returns true iff this domain type is a sub domain or the same as of the other domain type. */
        public boolean isSubDomainOf(ProtectedDomain other) {
            // True for an equal or deeper path, e.g. /app/dir/ compared with /app/.
            return ByteArrayUtils.startsWith(this._protected_path, 0, other._protected_path);
        }

        @Override
        public String toString() {
            return new String(_protected_path) + ": " + _factory;
        }
    } // end ProtectedDomain class

    private final List<ProtectedDomain> _domains = new ArrayList<ProtectedDomain>();
    /**
     * Read once when the class loads; when set, lookups and registrations are logged.
     */
    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("ProtectionDomainAuthentication.debug_progress");
}
