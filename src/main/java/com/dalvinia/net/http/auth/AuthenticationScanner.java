package com.dalvinia.net.http.auth;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.trainer.playback.fields.asm2.TransactionIterator;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans a whole test case to record which authentication schemes and identities were used, for
 * usage logging and for advice on credential configuration.
 */
public class AuthenticationScanner extends AuthenticationDetector {
    public AuthenticationScanner(HTTPTestCase testcase) {
        super(testcase, false);
        _session_log_info = new EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis>(HttpAuthenticationType.class);
        _token_map = new EnumMap<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>>(HttpAuthenticationType.class);
    }
    
    private void initLogging() {
        // Fresh analyses on every run, so counts from an earlier run do not carry over.
        _session_log_info.put(HttpAuthenticationType.PROXY, new AuthenticationUsageAnalysis(6));
        _session_log_info.put(HttpAuthenticationType.SERVER, new AuthenticationUsageAnalysis(5));
    }

    @Override
    public void run() {
        initLogging();
        // Cleared so every request's tokens are parsed again and counted in the fresh analyses.
        _token_map.clear();
        super.run();
    }

    @Override
    protected boolean findSuccessors() {
        // Rebuilt for each transaction; a token whose type is missing from this set counts as
        // speculative.
        _types_sought.clear();
        HttpTransaction txn = _iterator.getTransaction();
        List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
        if(intercepts == null || intercepts.isEmpty()) {
            // Parsed while the set is empty, so tokens on a transaction without intercepts always
            // count as speculative.
            lookForTokens(txn);
        } else {
            for(HttpTransaction intercept: intercepts) {
                // Tokens are parsed before this intercept's challenge type is added. A token is
                // therefore non-speculative only when an earlier intercept in the list requested
                // its type.
                lookForTokens(intercept);
                HttpAuthenticationType authtype = getAuthTypeRequested(intercept.getResponse());
                if(authtype != null) {
                    _types_sought.add(authtype);
                }
            }
            if(!_types_sought.isEmpty()) {
                return true; //we found a complete set of authentication types that we know the server is looking for
            } 
        }
        // Without intercepts, or when no intercept issued a recognised challenge, every type is
        // sought.
        Collections.addAll(_types_sought, AUTHTYPES);
        return super.findSuccessors();
    }
    
    private void lookForTokens(HttpTransaction txn) {
        for(HttpAuthenticationType type: AUTHTYPES) {
            getRequestTokens(txn, type); //this method has the convenient side effect of parsing the tokens for usage analysis
        }
    }

    public AuthenticationUsageAnalysis getUsageAnalysis(HttpAuthenticationType type) {
        return _session_log_info.get(type);
    }
    
    /**
     * True when server authentication was seen but the test case has no identities. It is also
     * true when proxy authentication was seen, a proxy is in use, and the configured proxy
     * credentials are missing or differ from the most-used captured identity. Requires run()
     * first, because before it getUsageAnalysis returns null.
     */
    public boolean isConfigurationAdvised() {
        //make sure credentials have been entered before replaying traffic that require server credentials
        if(getUsageAnalysis(HttpAuthenticationType.SERVER).wasAuthenticationFound()) {
            if(getTestcase().getIdentities().isEmpty()) {
                return true;
            }
        }
        
        //if proxy authentication is needed, make sure that the correct credentials are entered
        AuthenticationUsageAnalysis proxyanalysis = getUsageAnalysis(HttpAuthenticationType.PROXY);
        if(!proxyanalysis.wasAuthenticationFound()) {
            return false;
        }
        BrowserProxySettings proxysettings = ProxyConfigurationManager.getInstance().getNetworkProxySettings();
        if(!proxysettings.useProxy()) {
            return false;
        }
        FixedIdentity sniffedid = proxyanalysis.getTopIdentity();
        FixedIdentity appliedid = proxysettings.getProxyCredentials();
        if(appliedid == null) {
            //no credentials are configured, replaying the proxy traffic that requires credentials is impossible
            return true;
        }
        if(sniffedid == null) {
            //the training traffic did not show any credentials to compare against
            return false;
        }
        return appliedid.isDifferentFrom(sniffedid);
    }
    
    @Override
    protected boolean shouldFindAnotherSuccessor(TransactionIterator finder, HttpTransaction corerequest) {
        //do not advance lazily, continue the scan past the successor we are currently scanning to give us a complete picture of the session
        return false;
    }

    private boolean isFoundTokenSpeculative(HttpAuthenticationType type) {
        return !_types_sought.contains(type);
    }
    
    @Override
    protected TokenAnalyzer.RequestTokenSet getRequestTokens(HttpTransaction txn, HttpAuthenticationType type) {
        // Cached per type and request, so each request's tokens are parsed and counted only once
        // per run.
        Map<HttpRequest, TokenAnalyzer.RequestTokenSet> messagemap = _token_map.get(type);
        if(messagemap == null) {
            messagemap = new HashMap<HttpRequest, TokenAnalyzer.RequestTokenSet>();
            _token_map.put(type, messagemap);
        }
        
        HttpRequest request = txn.getRequest();
        TokenAnalyzer.RequestTokenSet tokens = messagemap.get(txn.getRequest());
        if(tokens == null) {
            tokens = super.getRequestTokens(txn, type); //always look for tokens that are present in order to parse the tokens to determine usage
            // "Accepted" means the response did not carry this type's challenge status.
            _session_log_info.get(type).parseTokens(tokens, isFoundTokenSpeculative(type), (txn.getResponse().getStatusLine().getStatusCode() != type.response_status_code));
            messagemap.put(request, tokens);
        }
        return tokens;
    }
    
    //PROPERTIES:
    private final Set<HttpAuthenticationType> _types_sought = EnumSet.noneOf(HttpAuthenticationType.class);
    private final Map<HttpAuthenticationType, AuthenticationUsageAnalysis> _session_log_info;
    private final Map<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>> _token_map;
}
