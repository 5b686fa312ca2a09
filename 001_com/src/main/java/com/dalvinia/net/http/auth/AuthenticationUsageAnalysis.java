package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.auth.ntlm.NtlmAuthenticationScheme;
import com.dalvinia.util.Counter;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Analysis result of authentication items used by a web browser during
 * a capture session.  The main purpose of this is to gather information
 * about what and how users get authenticated in order to apply that knowledge back to
 * the playback engine.
 */
public class AuthenticationUsageAnalysis {

    /*
     * Package friendly constructor.
     */
    AuthenticationUsageAnalysis(int sessioncode) {
        _session_logging_code = sessioncode;
    }

    /** @Returns true iff any auth stuff was found. */
    public boolean wasAuthenticationFound() {
        return ! _discovered_schemes.isEmpty();
       
    }
    /** @Returns true iff the PLE should pre-authenticate requests. */
    public boolean recommendSpeculativeAuthentication() {
        HttpAuthenticationScheme scheme = getDominantScheme();
        // With no counted scheme there is nothing to learn from, so speculative authentication is
        // still recommended.
        return (scheme == null || isSpeculative(scheme));
    }

    /** @Returns true iff the PLE should speculatively add auth headers for this protocol. */
    public boolean isSpeculative(HttpAuthenticationScheme scheme) {
        /* Two cases when we want speculative auth:
         * 1. We found an example of the browser sending an un-requested auth header
         * 2. We found an example of the browser sending only one attempt with that
         * scheme. */
        if ( _speculative_authentication_schemes.contains(scheme) )
            return true;
        // A scheme seen at most once never needed a challenge-and-retry round, so it is treated as
        // speculative.
        return ( _scheme_usage_counts.getCount(scheme) <= 1 );
    }

    private static final String NTLM_AS_NEGOTIATE = "Negotiate (NTLM)";

    /*
     * Package friendly entry point.
     */
    void parseTokens(TokenAnalyzer.RequestTokenSet tokens, boolean speculative, boolean accepted) {
        for ( TokenAnalyzer.RequestAuthenticationToken token : tokens._tokens )
            foundToken(token, speculative, accepted);
    }

    /**
     * Only this method logs names. A Negotiate token carrying an NTLM payload is logged as
     * "Negotiate (NTLM)" but still counted under Negotiate.
     */
    private void logSchemeUsage(TokenAnalyzer.RequestAuthenticationToken token) {
        /* Each newly discovered scheme name is added to the session usage log. */
        String schemename = token._name;
        if ( token._supported_scheme == HttpAuthenticationScheme.Negotiate ) {
            ByteBuffer buf = token.getToken();
            if ( null != buf ) {
                if ( NtlmAuthenticationScheme.isNtlmToken(buf) ) {
                    schemename = NTLM_AS_NEGOTIATE;
                }
            }
        }
        // Set.add returns false for a repeat, so each scheme name reaches the session log at most
        // once per analysis.
        if ( _discovered_schemes.add(schemename) ) {
            UsageLoggingManager.getInstance().getSessionLog()
               .addListItem(_session_logging_code, schemename);
        }
    }
    
    private void updateSchemeUsage(HttpAuthenticationScheme scheme, boolean speculative) {
        // Unsupported schemes are still logged by logSchemeUsage. So wasAuthenticationFound can be
        // true while getDominantScheme returns null.
        if ( scheme == null )
            /* Any token we don't support doesn't get stored. */
            return;

        if ( speculative )
            _speculative_authentication_schemes.add(scheme);

        _scheme_usage_counts.count(scheme);
    }
    
    /**
     * Logging comes before the null-scheme check in updateSchemeUsage, so unsupported names are
     * recorded too.
     */
    private void foundToken(TokenAnalyzer.RequestAuthenticationToken token, boolean speculative, boolean accepted) {
        logSchemeUsage(token);
        updateSchemeUsage(token._supported_scheme, speculative);
        // Identities are counted only from accepted requests, so rejected credentials never rank
        // in getIdentities.
        if ( accepted ) {
            /* If it is one to which we can override identities, find who was used */
            FixedIdentity id = token.getVisibleCredentials();
            if ( null != id )
                _identities.count(id);
        }
    }

    /** @return The scheme used most often by the browser. */
    public HttpAuthenticationScheme getDominantScheme() {
        return _scheme_usage_counts.pickMaximum();
    }

    /** @return All discovered identities, in descending order of use by the browser. */
    public List<FixedIdentity> getIdentities() {
        return _identities.rankElements();
    }

    /** @return the identity most commonly used by the browser. */
    public FixedIdentity getTopIdentity() {
        return _identities.pickMaximum();
    }

    private final Counter<FixedIdentity> _identities = new Counter<FixedIdentity>();
    private final Counter<HttpAuthenticationScheme> _scheme_usage_counts = new Counter<HttpAuthenticationScheme>();
    private final Set<HttpAuthenticationScheme> _speculative_authentication_schemes = new HashSet<HttpAuthenticationScheme>();
    private final Set<String> _discovered_schemes = new HashSet<String>();
    private final int _session_logging_code;
}
