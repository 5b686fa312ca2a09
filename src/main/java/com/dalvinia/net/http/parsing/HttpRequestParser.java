package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;

/**
 * Parses HTTP requests.
 */
public interface HttpRequestParser extends HttpParser {

	/** @return a copy of the request parsed so far, or null. */
	HttpRequest getRequestCopy();

	/** @return the request being parsed (not a copy), or null. */
	HttpRequest peekRequest();
}
