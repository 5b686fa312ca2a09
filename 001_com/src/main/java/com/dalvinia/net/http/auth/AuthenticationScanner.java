/*
 * Scans a testcase's transactions for authentication tokens of each known type and records them in
 * per-type usage analyses, from which isConfigurationAdvised decides whether credentials ought to
 * be configured. run resets the analyses and the token cache before the inherited scan. For each
 * transaction, findSuccessors gathers the types challenged among its intercepted transactions into
 * _types_sought. getRequestTokens then marks tokens of other types as speculative. Each request's
 * tokens are parsed once per type and cached.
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

public class AuthenticationScanner extends AuthenticationDetector
{
  public AuthenticationScanner(final HTTPTestCase testcase)
  {
    super(testcase, false);
    final EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis> sess =
            new EnumMap<HttpAuthenticationType, AuthenticationUsageAnalysis>(HttpAuthenticationType.class);
    this._session_log_info = sess;
    this._token_map = new EnumMap<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>>(HttpAuthenticationType.class);
  }

  private void initLogging()
  {
    // Fresh analyses are made on every run, so results of an earlier run are discarded.
    this._session_log_info.put(HttpAuthenticationType.PROXY, new AuthenticationUsageAnalysis(6));
    this._session_log_info.put(HttpAuthenticationType.SERVER, new AuthenticationUsageAnalysis(5));
  }

  @Override
  public void run()
  {
    initLogging();
    this._token_map.clear();
    super.run();
  }

  @Override
  protected boolean findSuccessors()
  {
    // When the transaction has intercepted transactions, only those are scanned. If any of their
    // responses carries a challenge, the search ends here with true and the inherited successor
    // search is skipped. Otherwise every type is sought and the inherited search decides.
    this._types_sought.clear();
    final HttpTransaction txn = this._iterator.getTransaction();
    final List<HttpTransaction> intercepts = txn.getInterceptedTransactions();
    if (intercepts != null && !intercepts.isEmpty())
    {
      for (final HttpTransaction intercept : intercepts)
      {
        lookForTokens(intercept);
        final HttpAuthenticationType authtype = getAuthTypeRequested(intercept.getResponse());
        if (authtype != null) this._types_sought.add(authtype);
      }
      if (!this._types_sought.isEmpty()) return true;
    }
    else
    {
      lookForTokens(txn);
    }
    Collections.addAll(this._types_sought, AUTHTYPES);
    return super.findSuccessors();
  }

  private void lookForTokens(final HttpTransaction txn)
  {
    for (final HttpAuthenticationType type : AUTHTYPES)
    {
      getRequestTokens(txn, type);
    }
  }

  public AuthenticationUsageAnalysis getUsageAnalysis(final HttpAuthenticationType type)
  {
    return this._session_log_info.get(type);
  }

  /**
   * Advised when server authentication was seen but the testcase holds no identities. It is also
   * advised when proxy authentication was seen while a proxy is in use and the proxy's credentials
   * are absent or differ from the proxy analysis's top identity.
   */
  public boolean isConfigurationAdvised()
  {
    if (getUsageAnalysis(HttpAuthenticationType.SERVER).wasAuthenticationFound()
            && getTestcase().getIdentities().isEmpty()) return true;
    final AuthenticationUsageAnalysis proxyanalysis = getUsageAnalysis(HttpAuthenticationType.PROXY);
    if (!proxyanalysis.wasAuthenticationFound()) return false;
    final BrowserProxySettings proxysettings = ProxyConfigurationManager.getInstance().getNetworkProxySettings();
    if (!proxysettings.useProxy()) return false;
    final FixedIdentity sniffedid = proxyanalysis.getTopIdentity();
    final FixedIdentity appliedid = proxysettings.getProxyCredentials();
    if (appliedid == null) return true;
    if (sniffedid == null) return false;
    return appliedid.isDifferentFrom(sniffedid);
  }

  @Override
  protected boolean shouldFindAnotherSuccessor(final TransactionIterator finder, final HttpTransaction corerequest)
  {
    // Returning false stops the inherited search after the first successor.
    return false;
  }

  private boolean isFoundTokenSpeculative(final HttpAuthenticationType type)
  {
    return !this._types_sought.contains(type);
  }

  @Override
  protected TokenAnalyzer.RequestTokenSet getRequestTokens(final HttpTransaction txn, final HttpAuthenticationType type)
  {
    // Tokens are cached per type and per request, so repeated calls for the same request do not
    // parse it into the usage analysis again.
    Map<HttpRequest, TokenAnalyzer.RequestTokenSet> messagemap = this._token_map.get(type);
    if (messagemap == null)
    {
      messagemap = new HashMap<HttpRequest, TokenAnalyzer.RequestTokenSet>();
      this._token_map.put(type, messagemap);
    }
    final HttpRequest request = txn.getRequest();
    TokenAnalyzer.RequestTokenSet tokens = messagemap.get(txn.getRequest());
    if (tokens == null)
    {
      // On first sight the tokens come from the inherited scan and are parsed into this type's
      // analysis. The last flag is true when the response status differs from the type's challenge
      // status.
      tokens = super.getRequestTokens(txn, type);
      //  Tokens of a type that is not being sought are treated as speculative.
      this._session_log_info.get(type).parseTokens(tokens, isFoundTokenSpeculative(type),
              txn.getResponse().getStatusLine().getStatusCode() != type.response_status_code
      );
      messagemap.put(request, tokens);
    }
    return tokens;
  }

  private final Map<HttpAuthenticationType, AuthenticationUsageAnalysis> _session_log_info;
  private final Map<HttpAuthenticationType, Map<HttpRequest, TokenAnalyzer.RequestTokenSet>> _token_map;
  //  Authentication types requested by the transaction currently being examined.
  private final Set<HttpAuthenticationType> _types_sought = EnumSet.noneOf(HttpAuthenticationType.class);
}
