package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * A response ready before its request was received, with the request it answers.
 */
class ResponseHolder {

	ResponseHolder(HttpRequest request, HttpResponse response) {
		_request = request;
		_response = response;
	}

	final HttpRequest _request;
	final HttpResponse _response;
}
