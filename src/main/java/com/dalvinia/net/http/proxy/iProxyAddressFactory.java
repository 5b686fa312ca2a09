package com.dalvinia.net.http.proxy;

import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * Computes the proxy that a request for a host/URL goes through.
 */
public interface iProxyAddressFactory {

	/** @return true when requests may go through a proxy at all. */
	boolean useProxy();

	/** @return the proxy host for the request, or null for a direct connection. */
	String getProxyAddress(String host, String url) throws Exception;

	/** @return "host:port" of the proxy for the request, or null for a direct connection. */
	String getProxyAddressAndPort(String host, String url) throws Exception;

	/** @return the proxy port for the request, -1 for none. */
	int getProxyPort(String host, String url) throws Exception;

	/** @return the credentials to authenticate to the proxy with, may be null. */
	FixedIdentity getProxyCredentials();
}
