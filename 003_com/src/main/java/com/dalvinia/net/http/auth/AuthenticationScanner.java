/*
 * Gathers authentication statistics over a recorded test case. For each transaction step it
 * collects tokens per authentication type and feeds each request's tokens once into a per-type
 * AuthenticationUsageAnalysis. Challenges in intercepted transactions decide which types were
 * actually sought. run() must come before getUsageAnalysis or isConfigurationAdvised, because it
 * creates the analyses and clears the token cache. isConfigurationAdvised then compares what was
 * found with the test's identities and the default proxy settings.
 */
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
 * Scans a session test case for authentication requests, provides analysis for
 * the values discovered in the test.
 */
public class AuthenticationScanner extends AuthenticationDetector
{
    public AuthenticationScanner(final HTTPTestCase testCase)
    {
        super(testCase, false);
        
        mSessionLogInfo = new EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis>(HttpAuthenticationType.class);
        mTokenMap = new EnumMap<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>>(HttpAuthenticationType.class);
    }
    
    /**
     * The analyses are replaced on every run, so results don't carry over between runs.
     */
    private void initLogging()
    {
        mSessionLogInfo.put(HttpAuthenticationType.PROXY, 
                            new AuthenticationUsageAnalysis(6));
        mSessionLogInfo.put(HttpAuthenticationType.SERVER, 
                            new AuthenticationUsageAnalysis(5));
    }
    
    @Override
    public void run()
    {
        initLogging();
        mTokenMap.clear();
        
        super.run();
    }
    
    /**
     * When the step has intercepted attempts, tokens are collected from each one, and the types
     * their responses challenged become the sought set; any such challenge ends the search with
     * true. Otherwise every type in AUTHTYPES is sought and the base search decides. Tokens parsed
     * in the loop or in the else branch are judged against the sought set as built so far, so
     * those from the first attempt are marked speculative.
     */
    @Override
    protected boolean findSuccessors()
    {
        mTypesSought.clear();
        
        final HttpTransaction txn = _iterator.getTransaction();
        final List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
        if (intercepts != null && !intercepts.isEmpty())
        {
            for (final HttpTransaction attempt : intercepts)
            {
                lookForTokens(attempt);
                
                final HttpAuthenticationType type = getAuthTypeRequested(attempt.getResponse());
                if (type != null)
                {
                    mTypesSought.add(type);
                }
            }
            if (!mTypesSought.isEmpty())
                return true;
        }
        else
        {
            lookForTokens(txn);
        }
        
        Collections.addAll(mTypesSought, AUTHTYPES);
        return super.findSuccessors();
    }
    
    private void lookForTokens(final HttpTransaction txn)
    {
        for (final HttpAuthenticationType type : AUTHTYPES)
        {
            getRequestTokens(txn, type);
        }
    }
    
    /**
     * Returns false whatever location or transaction is passed.
     */
    @Override
    protected boolean shouldFindAnotherSuccessor(final TransactionIterator loc,
        final HttpTransaction txn)
    {
        return false;
    }
    
    
    public AuthenticationUsageAnalysis getUsageAnalysis(final HttpAuthenticationType type)
    {
        return mSessionLogInfo.get(type);
    }
    
    /**
     * Advised when server authentication appeared but the test case has no identities. Proxy
     * authentication also needs the default proxy configuration to be enabled. Then missing
     * configured credentials advise configuration, a missing top identity does not, and otherwise
     * the answer follows isDifferentFrom.
     */
    public boolean isConfigurationAdvised()
    {
        if (getUsageAnalysis(HttpAuthenticationType.SERVER).wasAuthenticationFound() &&
            getTestcase().getIdentities().isEmpty())
        {
            return true;
        }
        
        final AuthenticationUsageAnalysis proxyAnalysis =
            getUsageAnalysis(HttpAuthenticationType.PROXY);
        if (!proxyAnalysis.wasAuthenticationFound())
            return false;
        
        final BrowserProxySettings proxySettings =
            ProxyConfigurationManager.getInstance().getDefaultConfiguration();
        if (!proxySettings.useProxy())
            return false;
        
        final FixedIdentity topAuth = proxyAnalysis.getTopIdentity();
        final FixedIdentity configuredAuth = proxySettings.getProxyCredentials();
        if (configuredAuth == null)
            return true;
        else if (topAuth == null)
            return false;
        
        return configuredAuth.isDifferentFrom(topAuth);
    }
    
    
    /**
     * A type not in the current sought set counts as speculative.
     */
    private boolean isFoundTokenSpeculative(final HttpAuthenticationType type)
    {
        return !mTypesSought.contains(type);
    }
    
    /**
     * Memoizes tokens per type and request, so each request feeds the usage analysis at most once
     * per type per run. The last argument tells the analysis whether the response lacked this
     * type's challenge status code.
     */
    @Override
    protected TokenAnalyzer.RequestTokenSet getRequestTokens(final HttpTransaction txn,
        final HttpAuthenticationType type)
    {
        Map<HttpRequest, TokenAnalyzer.RequestTokenSet> map = mTokenMap.get(type);
        if (map == null)
        {
            map = new HashMap<HttpRequest, TokenAnalyzer.RequestTokenSet>();
            mTokenMap.put(type, map);
        }
        
        final HttpRequest request = txn.getRequest();
        TokenAnalyzer.RequestTokenSet tokens = map.get(txn.getRequest());
        if (tokens == null)
        {
            tokens = super.getRequestTokens(txn, type);
            mSessionLogInfo.get(type).parseTokens(tokens, isFoundTokenSpeculative(type), 
                txn.getResponse().getStatusLine().getStatusCode() != type.response_status_code);
            map.put(request, tokens);
        }
        
        return tokens;
    }
    
    
    private final Map<HttpAuthenticationType, AuthenticationUsageAnalysis> mSessionLogInfo;
    private final Map<HttpAuthenticationType,Map<HttpRequest,TokenAnalyzer.RequestTokenSet>> mTokenMap;
    private final Set<HttpAuthenticationType> mTypesSought = EnumSet.noneOf(HttpAuthenticationType.class);
}
