package com.dalvinia.net.http.proxy;

/**
 * Decides which hosts bypass the proxy.
 */
public interface iProxyIgnoreCalculator {

	/** @return true when requests to the host do not go through the proxy. */
	boolean ignore(String host);
}
