package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * Answers the requests received by the {@link DiagnosticWebServer}.
 */
public interface DiagnosticResponseSource {

	/** Send (now or later) the response to the request on the browser connection. */
	void sendResponse(HttpRequest request, BrowserConnectionHandler handler);
}
