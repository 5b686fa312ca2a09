package com.dalvinia.net.http;

/**
 * Creates the connections of an {@link HttpConnectionList}.
 */
public interface HttpConnectionFactory {

	HttpConnection createConnection(String host, int port, NetworkContext context);

	HttpConnection createSslConnection(String host, int port, NetworkContext context);
}
