package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * Parses data given to it in pieces.
 */
public interface Parser {

	/** Parse the remaining bytes of the buffer. */
	void parseData(ByteBuffer buffer) throws ParsingException;
}
