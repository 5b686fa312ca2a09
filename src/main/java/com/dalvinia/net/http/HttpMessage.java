package com.dalvinia.net.http;

import com.aldelix.net.CookieJar;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * An HTTP message (request or response): a start-line, a set of headers and an optional body.
 * @see BaseMessage
 */
public interface HttpMessage {

	/** @return the message start-line. */
	StartLine getStartLine();

	/** Replace the start-line. */
	void setStartLine(StartLine start_line);

	/** @return the message headers. */
	HeaderSet getHeaders();

	/** Replace the headers. */
	void setHeaders(HeaderSet headers);

	/** @return the message body, or null when the message has none. */
	MessageBody getBody();

	/** Replace the body. */
	void setBody(MessageBody body);

	/** Set the (decoded) content of the body, creating a body when there is none. */
	void setContent(ByteArrayBuffer buffer);

	/** @return the decoded content of the body, or null when there is no body. */
	ByteArrayBuffer getContent();

	/** @return the body text decoded with the charset of the content-type header. */
	String getTextContent();

	/** @return the charset that the content-type header names, or the default one. */
	Charset getContentTextCharset();

	/** @return the length of start-line, headers and body. */
	int getLength();

	/** @return the length of start-line and headers. */
	int getHeaderLength();

	/** @return the length of the body, 0 when there is none. */
	int getBodyLength();

	/** @return the cookies the message carries (Cookie or Set-Cookie headers). */
	CookieJar getCookies();

	/** @return the unique id of this message. */
	UUID getUUID();
}
