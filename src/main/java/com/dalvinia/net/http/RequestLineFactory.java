package com.dalvinia.net.http;

import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;

/**
 * Utility class for constructing new RequestLines.
 */
public class RequestLineFactory {

	/**
	 * Create
	 * @param method - HttpRequestMethod.
	 * @param uri - String.
	 * @param version - HttpVersion.
	 * @return Returns RequestLine.
	 */
	public static RequestLine createRequestLine(HttpRequestMethod method, String uri, HttpVersion version) {
		// Produces method, space, URI, space, version, then CRLF. The URI bytes use the platform
		// default charset.
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(method.getBytes());
		buffer.addByte((byte)' ');
		buffer.addBytes(uri.getBytes());
		buffer.addByte((byte)' ');
		buffer.addBytes(version.getBytes());
		buffer.addBytes(ByteUtils.CRLF);
		return new RequestLine(buffer.getByteArrayCopy());
	}

	/**
	 * Create default request line.
	 * @return Returns RequestLine.
	 */
	public static RequestLine createDefault() {
		// A GET of "/" with HTTP/1.1.
		return createRequestLine(HttpRequestMethod.GET, "/", HttpVersion.V11);
	}
}
