package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.util.Map;

/**
 * SimpleConnectionState
 */
public class SimpleConnectionState implements ConnectionState {
	/**
	 * Constructor
	 * @param types - Map<HttpAuthenticationType, AuthenticationInterceptor>
	 */
	public SimpleConnectionState(Map<HttpAuthenticationType, AuthenticationInterceptor> types) {
		if (types == null) {
			throw new NullPointerException("types");
		}

		// The map is held by reference, not copied, so later changes to it are seen here.
		_authenticator_map = types;
	}

	/**
	 * Get Authenticator
	 * @param type - HttpAuthenticationType.
	 * @return Returns AuthenticationInterceptor or null.
	 */
	@Override
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType type) {
		// Returns null when no interceptor is registered for the type.
		return _authenticator_map.get(type);
	}

	/**
	 * data member
	 */
	private final Map<HttpAuthenticationType, AuthenticationInterceptor> _authenticator_map;
}
