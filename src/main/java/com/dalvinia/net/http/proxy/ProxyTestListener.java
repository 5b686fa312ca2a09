package com.dalvinia.net.http.proxy;

/**
 * Told when a {@link ProxyTester} finished its test.
 */
public interface ProxyTestListener {

	void proxyTestFinished();
}
