package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.RequestLineParser;

/**
 * RequestLineMap
 */
public class RequestLineMap {

	/**
	 * Map
	 * @param request
	 */
	public void map(RequestLine request) {
		// The parser fills these fields through setMapping.
		RequestLineParser.parseRequestLine(request, this);
	}

	/**
	 * Set
	 * @param mStart
	 * @param mLen
	 * @param mEnum
	 * @param uriStart
	 * @param uriLen
	 * @param vStart
	 * @param vLen
	 * @param vEnum
	 */
	public void setMapping(short mStart, short mLen, HttpRequestMethod mEnum, short uriStart, short uriLen, short vStart, short vLen, HttpVersion vEnum) {
		// Offsets and lengths are shorts, so positions beyond 32767 cannot be stored. The default
		// of -1 means not found, and RequestLine checks for it before reading the URI.
		_method_start = mStart;
		_method_len = mLen;
		_method = mEnum;
		_uri_start = uriStart;
		_uri_len = uriLen;
		_version_start = vStart;
		_version_len = vLen;
		_version = vEnum;
	}

	/**
	 * data members
	 */
	protected short _method_start = -1;
	protected short _method_len = -1;
	protected HttpRequestMethod _method = null;
	protected short _uri_start = -1;
	protected short _uri_len = -1;
	protected short _version_start = -1;
	protected short _version_len = -1;
	protected HttpVersion _version = null;
}
