package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * A request waiting for its response, with the connection to answer it on.
 */
class PendingRequest {

	PendingRequest(HttpRequest request, BrowserConnectionHandler handler) {
		_request = request;
		_handler = handler;
	}

	final HttpRequest _request;
	final BrowserConnectionHandler _handler;
}
