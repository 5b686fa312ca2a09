package com.dalvinia.net.http.server;

/**
 * Told when a server starts listening and when it stops.
 */
public interface HttpServerListener {

	void started(BaseServer server, int port);

	void stopped(BaseServer server);
}
