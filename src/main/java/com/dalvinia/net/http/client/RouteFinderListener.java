package com.dalvinia.net.http.client;

/**
 * Follows a {@link RouteFinder} testing the routes (proxies) to a server.
 */
public interface RouteFinderListener {

	/** The search started with the given number of routes to test. */
	void started(int count);

	void startingRouteCheck(HttpRoute route);

	void finishedRouteCheck(HttpRoute route);

	/** All routes were tested. */
	void finished();
}
