package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Parses HTTP responses.
 */
public interface HttpResponseParser extends HttpParser {

	/** @return a copy of the response parsed so far, or null. */
	HttpResponse getResponseCopy();

	/** @return the response being parsed (not a copy), or null. */
	HttpResponse peekResponse();

	/** The request the response answers (e.g. a response to HEAD has no body). */
	void setRequestContext(HttpRequest request);
}
