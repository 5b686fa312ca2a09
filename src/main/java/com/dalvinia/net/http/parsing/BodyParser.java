package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * Parses the body of a message in its transfer form (length-delimited, chunked, up to the end of
 * the stream) and hands the content to a {@link ContentParser}.
 */
public interface BodyParser extends Parser {

	void reset();

	/** Parse the remaining bytes of the buffer; bytes after the end of the body are left in it. */
	void parseData(ByteBuffer buffer) throws ParsingException;

	boolean isComplete();

	void setContentParser(ContentParser parser);

	ContentParser getContentParser();

	/** @return the number of bytes the body still needs, -1 when unknown. */
	int estimateRemainingBytes();

	/** @return true when the content is kept as it was received (not decoded). */
	boolean isContentRaw();
}
