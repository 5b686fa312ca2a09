package com.dalvinia.net.http.auth;

/**
 * Provides the authentication registry of the proxy that requests go through.
 */
public interface ProxyAuthenticationStateFactory {

	/** @return the registry for the proxy at host:port, or null when there is no proxy. */
	AuthenticationStateRegistry getProxyAuthenticationRegistry(String proxy_host_port);

	/** Forget the authentication states held. */
	void reset();
}
