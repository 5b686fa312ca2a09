/*
 * Creates state objects for NTLM. Each call makes a new NtlmAuthenticator that keeps its own
 * handshake progress while sharing this factory's scheme and identity.
 */
package com.dalvinia.net.http.auth.ntlm;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;

class NtlmConnectionStateFactory extends AuthenticationStateFactory
{
	public NtlmConnectionStateFactory(HttpAuthenticationScheme scheme, Identity id)
	{
		super(scheme, id);
	}

	@Override
	public AuthenticationTokenProvider createTokenProvider(AuthenticationInterceptor interceptor)
	{
		return new NtlmAuthenticator(this, interceptor);
	}
}
