package com.dalvinia.net.http;

/**
 * A server (e.g. the recording proxy) listening on an HTTP and an HTTPS port.
 */
public interface MultiProtocolServer {

	int getHttpPort();

	int getHttpsPort();
}
