package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;

/**
 * Chooses and creates the body parser of a message from its headers (RFC 2616, 4.4):
 * a chunked transfer coding, then a Content-Length, otherwise (responses only) the end of the stream.
 */
public final class BodyParserFactory {

	private BodyParserFactory() {
	}

	/**
	 * @return the type of body parser for the message, or null when it has no body.
	 */
	public static Class<? extends BodyParser> determineParserType(HttpMessage message) {
		return determineParserType(message, null);
	}

	/**
	 * @param request is the request a response answers, or null when it is not known.
	 * @return the type of body parser for the message, or null when it has no body.
	 */
	public static Class<? extends BodyParser> determineParserType(HttpMessage message, HttpRequest request) {
		if (message instanceof HttpResponse) {
			if (request != null && HttpRequestMethod.HEAD.equals(request.getRequestLine().getMethod()))
				return null;
			int status = ((HttpResponse) message).getStatusLine().getStatusCode();
			if ((status >= 100 && status < 200) || status == HttpConstants.SUCCESS_NO_CONTENT || status == HttpConstants.REDIR_NOT_MODIFIED)
				return null;
		}
		HeaderSet headers = message.getHeaders();
		if (headers != null) {
			String transfer_encoding = headers.getHeaderValueByID(HeaderID.TRANSFER_ENCODING);
			if (transfer_encoding != null && transfer_encoding.toLowerCase().contains("chunked"))
				return BodyParserChunked.class;
			if (headers.findHeaderByID(HeaderID.CONTENT_LENGTH) >= 0)
				return BodyParserUnencoded.class;
		}
		if (message instanceof HttpResponse)
			return BodyParserEOS.class;
		return null;
	}

	/**
	 * @return the Content-Length of the message, -1 when it has none.
	 */
	static int getContentLength(HttpMessage message) {
		HeaderSet headers = message.getHeaders();
		int index = headers.findHeaderByID(HeaderID.CONTENT_LENGTH);
		if (index < 0)
			return -1;
		return ByteArrayUtils.parseIntegerValue(headers.peekBytes(), headers.getHeaderValueStart(index),
				headers.getHeaderValueLength(index));
	}

	/**
	 * Create a body parser of the given type for the message, with its content parser.
	 * @param save_content is true to keep the content, false to discard it.
	 * @param decode is true to decode the content (e.g. gzip).
	 */
	public static BodyParser createParser(Class<? extends BodyParser> type, HttpMessage message,
			boolean save_content, boolean decode) throws ParsingException {
		BodyParser parser;
		if (type == BodyParserChunked.class) {
			parser = new BodyParserChunked();
		} else if (type == BodyParserUnencoded.class) {
			BodyParserUnencoded unencoded = new BodyParserUnencoded();
			ContentParserFactory.createParserFor(unencoded, message, save_content, decode);
			int length = getContentLength(message);
			if (length < 0)
				throw new ParsingException("Invalid Content-Length");
			unencoded.setExpectedBodyLength(length);
			parser = unencoded;
		} else if (type == BodyParserEOS.class) {
			parser = new BodyParserEOS();
		} else {
			throw new ParsingException("Unsupported body parser type: " + type);
		}
		ContentParserFactory.createParserFor(parser, message, save_content, decode);
		return parser;
	}

	/**
	 * @return a new body parser for the message, or null when it has no body.
	 */
	public static BodyParser getBodyParser(HttpMessage message, HttpRequest request,
			boolean save_content, boolean decode) throws ParsingException {
		Class<? extends BodyParser> type = determineParserType(message, request);
		if (type == null)
			return null;
		if (type == BodyParserUnencoded.class && getContentLength(message) == 0)
			return null;
		return createParser(type, message, save_content, decode);
	}
}
