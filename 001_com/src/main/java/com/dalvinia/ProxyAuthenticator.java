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
	/**
	 * Synchronized because challenges for several connections may arrive concurrently.
	 */
	private final Set<String> _authenticated_hosts = // hosts that credentials have been provided for
		Collections.synchronizedSet(new HashSet<String>()) ;

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		// only proxy authentication is handled here
		if(getRequestorType() != RequestorType.PROXY)
			return null ;

		// add is true only for a host's first challenge, so the configured credentials are offered
		// once. If they are rejected, later challenges go to the UI prompt instead of repeating
		// them.
		if(_authenticated_hosts.add(getRequestingHost()))
		{
			// first request for this host: try the configured proxy credentials
			PasswordAuthentication w_ret =
				toPasswordAuthForm(ProxyConfigurationManager.getInstance().
					getNetworkProxySettings().getProxyCredentials()) ;
			if(w_ret != null)
				return w_ret ;
		}

		// request credentials from ui
		return toPasswordAuthForm(UiPromptAccess.INSTANCE.requestCredentials(
			new InteractivePromptContext(
				HttpAuthenticationScheme.getScheme(getRequestingScheme()),
				getRequestingHost(), getRequestingPrompt()))) ;
	}

	/**
	 * Null means no credentials, which makes the Authenticator decline the challenge.
	 */
	private static PasswordAuthentication toPasswordAuthForm(FixedIdentity fi)
	{
		// must have username and password to satisfy challenge
		if(fi == null)
			return null ;
		String username = fi.getUsername() ;
		if(username == null)
			return null ;
		String password = fi.getPassword() ;
		if(password == null)
			return null ;

		// add the domain
		String domain = fi.getDomain() ;
		// Domain "DOM" with user "bob" gives "DOM\bob".
		if(domain != null && domain.length() > 0)
			username = domain + '\\' + username ;

		return new PasswordAuthentication(username, password.toCharArray()) ;
	}
}
