package com.dalvinia.net.http;

import com.dalvinia.util.ByteArrayBuffer;

public class RequestLineFactory {

	/**
	 * Creates an initialized request-line with the given settings.
	 * @param method - the HTTP method for the request-line
	 * @param url - the URL for the request-line.  Either a qualified or relative URL.
	 * @param version - the HTTP protocol version of the request-line.
	 * @return a RequestLine object instancd with the provided settings.
	 */
	public static RequestLine createRequestLine(HttpRequestMethod method, String url, HttpVersion version){

		// Builds "METHOD SP URL SP VERSION CRLF" in one buffer and hands a copy to the new line.
		ByteArrayBuffer buffer = new ByteArrayBuffer();

		buffer.addBytes(method.getBytes());
		buffer.addByte((byte) ' ');
		// The URL is written unchanged as its String bytes, in either absolute or relative form.
		buffer.addBytes(url.getBytes());
		buffer.addByte((byte) ' ');
		buffer.addBytes(version.getBytes());
		buffer.addBytes(HttpConstants.CRLF);

		return new RequestLine(buffer.getByteArrayCopy());
	}

	/**
	 * Creates a default request-line.
	 * This is a GET of the root page with an HTTP/1.1 verison identifier.
	 */
	public static RequestLine createDefault(){
		// A GET of "/" using HttpVersion.V11.
		return createRequestLine(HttpRequestMethod.GET, "/", HttpVersion.V11);
	}
	
}
