/*
 * Answers the JDK's proxy authentication challenges. The first challenge from a proxy host gets
 * the configured proxy credentials. Later challenges, or a first one with no usable configured
 * credentials, prompt the user. Tried hosts are kept in a per-instance synchronized set.
 */
package com.dalvinia;

import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.InteractivePromptContext;
import com.dalvinia.net.http.auth.UiPromptAccess;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ProxyAuthenticator extends Authenticator {

  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    // Server challenges get null, so this authenticator leaves them unanswered.
    if(getRequestorType() != RequestorType.PROXY)
      return null;
    // The host stays recorded even when no configured credentials exist, so a rejected configured
    // password is not offered again.
    boolean firsttime = _authenticated_hosts.add(getRequestingHost());
    if(firsttime) {
      // First request for this host: try the configured proxy credentials
      PasswordAuthentication auth = toPasswordAuthForm(ProxyConfigurationManager.getInstance().getNetworkProxySettings().getProxyCredentials());
      if (auth != null) {
        return auth;
      }
    }

    return toPasswordAuthForm(UiPromptAccess.INSTANCE.requestCredentials(
       // Otherwise ask the user for credentials
       new InteractivePromptContext(HttpAuthenticationScheme.getScheme(getRequestingScheme()), getRequestingHost(), getRequestingPrompt())
    ));
  }

  /**
   * Returns null when the identity, its username or its password is null; for example, domain CORP
   * with user bob gives CORP\bob.
   */
  private static PasswordAuthentication toPasswordAuthForm (FixedIdentity id) {
    if(id == null)
      return null;
    String username = id.getUsername();
    if(username == null)
      return null;
    String password = id.getPassword();
    if(password == null)
      return null;
    String domain = id.getDomain();
    if(domain != null && domain.length() > 0) // domain\\user form
      username = domain+'\\'+username;
    return new PasswordAuthentication(username, password.toCharArray());
  }

  private final Set<String> _authenticated_hosts = Collections.synchronizedSet(new HashSet<String>()); // proxy hosts already tried with configured credentials
}
