package com.dalvinia.net.http.client;

/**
 * Told when a client starts and stops sending its transactions.
 */
public interface HttpClientListener {

	void started();

	void stopped();
}
