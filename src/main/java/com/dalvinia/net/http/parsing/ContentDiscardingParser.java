package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * Consumes the content without keeping it; only the number of bytes is counted.
 */
public class ContentDiscardingParser implements ContentParser {

	public ContentDiscardingParser() {
		reset();
	}

	public void reset() {
		_length = 0;
	}

	public void parseData(ByteBuffer content) throws ParsingException {
		_length += content.remaining();
		content.position(content.limit());
	}

	public void parseData(ByteBuffer content, boolean is_end_of_content) throws ParsingException {
		parseData(content);
	}

	/** @return an empty buffer: the content is not kept. */
	public ByteArrayBuffer peekContentBuffer() {
		return new ByteArrayBuffer(ByteArrayUtils.EMPTY_DATA);
	}

	/** @return an empty buffer: the content is not kept. */
	public ByteArrayBuffer takeContentBuffer() {
		return new ByteArrayBuffer(ByteArrayUtils.EMPTY_DATA);
	}

	public int getRawContentLength() {
		return _length;
	}

	public int getDecodedContentLength() {
		return _length;
	}

	public void suggestRawContentSize(int content_length) {
		// the content is not kept, so no storage is prepared for it
	}

	private int _length;
}
