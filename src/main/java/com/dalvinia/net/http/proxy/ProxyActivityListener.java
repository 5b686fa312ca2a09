package com.dalvinia.net.http.proxy;

/**
 * Told when traffic through the recording proxy starts and when it stops.
 */
public interface ProxyActivityListener {

	void activityStarted();

	void activityStopped();
}
