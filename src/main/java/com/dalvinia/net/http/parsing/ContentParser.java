package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Receives the content of a body (after the transfer coding is removed), possibly decoding it
 * (e.g. gzip), and keeps the result.
 */
public interface ContentParser extends Parser {

	void reset();

	/** Parse the remaining bytes of the buffer. */
	void parseData(ByteBuffer content) throws ParsingException;

	/** Parse the remaining bytes of the buffer; is_end_of_content is true for the last part. */
	void parseData(ByteBuffer content, boolean is_end_of_content) throws ParsingException;

	/** @return the content kept so far. */
	ByteArrayBuffer peekContentBuffer();

	/** @return the content kept so far; the parser starts over with an empty buffer. */
	ByteArrayBuffer takeContentBuffer();

	/** @return the number of content bytes received. */
	int getRawContentLength();

	/** @return the number of content bytes after decoding. */
	int getDecodedContentLength();

	/** A hint of the size of the content to come. */
	void suggestRawContentSize(int content_length);
}
