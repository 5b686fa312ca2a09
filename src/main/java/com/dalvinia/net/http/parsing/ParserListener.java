package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.StartLine;

import java.nio.ByteBuffer;

/**
 * Told of the parts of a message as a parser finds them.
 */
public interface ParserListener {

	/** The start-line was parsed; data holds its length bytes. */
	void startLineParsed(StartLine startline, byte[] data, int length);

	/** A header was parsed; it lies in data from start for length bytes. */
	void headerParsed(byte[] data, int start, int length);

	/** All headers were parsed; data holds their length bytes. */
	void headersComplete(HeaderSet headers, byte[] data, int length);

	/** Raw (not decoded) body bytes were parsed: the remaining bytes of the buffer. */
	void bodyRawBytesParsed(ByteBuffer buffer);

	/** The body is complete; data holds its length bytes. */
	void bodyComplete(byte[] data, int length);
}
