package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * Parses an HTTP message incrementally from the bytes given to it.
 */
public interface HttpParser extends Parser {

	/** Parse the remaining bytes of the buffer; bytes after the end of the message are left in it. */
	void parseData(ByteBuffer buffer) throws ParsingException;

	/** The data ended (e.g. the connection was closed). */
	void finish();

	/** Prepare for the next message. */
	void reset();

	boolean isStartLineComplete();

	boolean isHeaderComplete();

	boolean isComplete();

	/** @return the number of bytes the message still needs, -1 when unknown. */
	int estimateRemainingBytes();

	void setParserListener(ParserListener listener);

	/** Whether the body content is kept in the message. */
	void setContentSavingEnabled(boolean save);

	boolean isContentSavingEnabled();

	void setBodyParserPool(BodyParserPool body_parser_pool);
}
