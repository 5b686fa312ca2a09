/*
 * Supplies proxy credentials to the JDK networking stack. The first challenge for each proxy host
 * is answered from the default proxy configuration. Later challenges for that host, or a first one
 * with no usable configured credentials, fall back to prompting the user. Both sources go through
 * one converter that rejects incomplete identities.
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

public class ProxyAuthenticator extends Authenticator
{
  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    // Server (non-proxy) challenges are declined by returning null.
    if (getRequestorType() != RequestorType.PROXY)
    {
      return null;
    }

    // add returns true only the first time a host is seen, so configured credentials are offered
    // once per host, and any repeat challenge for that host goes straight to the prompt.
    if (_authenticated_hosts.add(getRequestingHost()))
    {
      // First request for this host: try the configured proxy credentials
      PasswordAuthentication credentials = toPasswordAuthForm(ProxyConfigurationManager.getInstance()
        .getDefaultConfiguration().getProxyCredentials());
      if (credentials != null)
      {
        return credentials;
      }
    }

    // Ask the user
    return toPasswordAuthForm(UiPromptAccess.INSTANCE.requestCredentials(
      new InteractivePromptContext(HttpAuthenticationScheme.getScheme(getRequestingScheme()), getRequestingHost(),
        getRequestingPrompt())));
  }

  private static PasswordAuthentication toPasswordAuthForm(FixedIdentity credentials)
  {
    if (credentials == null)
    {
      return null;
    }

    String    user  = credentials.getUsername();
    if (user == null)
    {
      return null;
    }

    String password = credentials.getPassword();
    if (password == null)
    {
      return null;
    }

    String domain = credentials.getDomain();
    if (domain != null && domain.length() > 0)
    {
      // A domain is prefixed with a backslash, e.g. domain CORP and user alice give CORP\alice; a
      // null or empty domain leaves the user name as is.
      user = domain + '\\' + user;
    }

    return new PasswordAuthentication(user, password.toCharArray());
  }

  /**
   * Hosts already offered configured credentials; the set is synchronized because concurrent
   * requests share this authenticator.
   */
  private final Set<String> _authenticated_hosts = Collections.synchronizedSet(new HashSet<String>());
}
