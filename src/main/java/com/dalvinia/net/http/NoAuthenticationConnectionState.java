package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

/**
 * The state of a connection that does no authentication: it has no authenticator of any type.
 */
public final class NoAuthenticationConnectionState implements ConnectionState {

	private NoAuthenticationConnectionState() {
	}

	/** @return null: no authenticator exists on this connection. */
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type) {
		return null;
	}

	public static final NoAuthenticationConnectionState INSTANCE = new NoAuthenticationConnectionState();
}
