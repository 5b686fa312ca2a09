package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.RequestLineMap;

public class RequestLineParser {
	
	/**
	 * Populates the specified request map object with the request line offsets of the specified request line
	 * @param rl - the request line
	 * @param map - if this is null, then a new request line map is constructed;
	 * 				otherwise the specified request line map is updated and returned
	 * @return the updated map
	 */
	public static RequestLineMap parseRequestLine(RequestLine rl, RequestLineMap map) {
		// -1 marks a token that was not found and is passed on as is.
		int method_start = -1;
		int method_len = -1;
		int request_uri_start = -1;
		int request_uri_len = -1;
		int version_start = -1;
		int version_len = -1;
		// index
		short i = 0;
		byte[] bytes = rl.peekBytes();
		// The index and the map offsets are shorts, so only the first 32767 bytes are scanned and
		// anything later is ignored.
		short length = (short)Math.min(rl.getLength(), Short.MAX_VALUE);
		// skip whitespace, then measure each token
		method_start = i;
		while (i < length && HttpConstants.isWhitespace(bytes[i])) method_start = ++i;
		// method_len stays -1 when the line is empty or all whitespace.
		for (; i < length && !HttpConstants.isWhitespace(bytes[i]); i++) method_len = (short)(i - method_start + 1);
		request_uri_start = i;
		while (i < length && HttpConstants.isWhitespace(bytes[i])) request_uri_start = ++i;
		for (; i < length && !HttpConstants.isWhitespace(bytes[i]); i++) request_uri_len = (short)(i - request_uri_start + 1);
		version_start = i;
		while (i < length && HttpConstants.isWhitespace(bytes[i])) version_start = ++i;
		// The version is taken as exactly 8 bytes, the size of "HTTP/1.1". With fewer than 8 line
		// bytes left from version_start, its length stays -1.
		if ((length-version_start) >= 8) version_len = 8; // we assume that we have enough bytes needed for everything
		// create the return value
		RequestLineMap rlmap = null;
		// A given map is updated in place and returned.
		if (map == null) rlmap = new RequestLineMap();
		else rlmap = map;
		rlmap.setMapping(
			(short)method_start,
			(short)method_len,
			parseMethod(bytes, method_start, (short)method_len),
			(short)request_uri_start,
			(short)request_uri_len,
			(short)version_start,
			(short)version_len,
			HttpVersionParser.parseVersion(bytes, version_start, version_len)
		);
		// return the map
		return rlmap;
	}
	
	/**
	 * Matches the standard methods case-sensitively, first by first byte and then by full text.
	 * Anything else, such as "get" or "PATCH", becomes a custom method holding a copy of its
	 * bytes. A negative start or a length below 1 gives a custom method with no bytes.
	 */
	public static HttpRequestMethod parseMethod(byte[] bytes, int start, int len) {
		if (start < 0 || len <= 0) return HttpRequestMethod.newCustomMethod(new byte[0]);
		switch(bytes[start]) {
		case 'G':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.GET.getBytes())) return HttpRequestMethod.GET;
			break;
		case 'O':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.OPTIONS.getBytes())) return HttpRequestMethod.OPTIONS;
			break;
		case 'P':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.POST.getBytes())) return HttpRequestMethod.POST;
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.PUT.getBytes())) return HttpRequestMethod.PUT;
			break;
		case 'H':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.HEAD.getBytes())) return HttpRequestMethod.HEAD;
			break;
		case 'T':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.TRACE.getBytes())) return HttpRequestMethod.TRACE;
			break;
		case 'D':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.DELETE.getBytes())) return HttpRequestMethod.DELETE;
			break;
		case 'C':
			if (ByteArrayUtils.equalsSubarray(bytes, start, len, HttpRequestMethod.CONNECT.getBytes())) return HttpRequestMethod.CONNECT;
			break;
		default: return HttpRequestMethod.newCustomMethod(ByteArrayUtils.copy(bytes, start, len));
		}
		return HttpRequestMethod.newCustomMethod(ByteArrayUtils.copy(bytes, start, len));
	}
	
}
