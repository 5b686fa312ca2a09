package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

/**
 * The authentication state of a connection: the authenticator for each authentication type.
 */
public interface ConnectionState {

	/** @return the authenticator of the type, or null when there is none. */
	AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type);
}
