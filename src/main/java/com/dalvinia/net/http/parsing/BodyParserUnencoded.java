/*
 * Handles a response body whose length is known in advance. setExpectedBodyLength records that
 * length and sizes the content parser, parseData forwards only the bytes still owed, and
 * completion and remaining bytes are both derived from the content parser's raw length. A content
 * parser must be set first, since these methods use it without a null check.
 */
package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

public class BodyParserUnencoded implements BodyParser {

    public void setExpectedBodyLength(int expected_body_length) {
        _body_length = expected_body_length;
        _content_parser.suggestRawContentSize(expected_body_length);
    }

    @Override
    public void reset() {
        _body_length = 0;
    }

    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException {
        int buf_lim = buffer.limit();
        int data_left = estimateRemainingBytes();
        // Capping the limit leaves any bytes past the body in the buffer; with 100 bytes remaining
        // and 30 owed, the limit becomes position + 30.
        if(buffer.remaining() > data_left)
            buffer.limit(buffer.position() + data_left);

        try {
            // Tell the content parser whether this is the last part of the body
            _content_parser.parseData(buffer, data_left == buffer.remaining());
        } finally {
            // Restoring the limit in finally hands the caller back its original limit even when
            // parsing throws.
            buffer.limit(buf_lim);
        }
    }

    @Override
    public boolean isComplete() {
        if(_content_parser.getRawContentLength() == _body_length) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setContentParser(ContentParser parser) {
        _content_parser = parser;
    }

    @Override
    public ContentParser getContentParser() {
        return _content_parser;
    }

    @Override
    public int estimateRemainingBytes() {
        // With a 500-byte body and 200 raw bytes read, this returns 300.
        return _body_length - _content_parser.getRawContentLength();
    }

    /**
     * The content is raw unless a content parser other than a plain
     * ContentSavingParser is installed.
     */
    @Override
    public boolean isContentRaw() {
        if(_content_parser == null || _content_parser.getClass() == ContentSavingParser.class) {
            return true;
        } else {
            return false;
        }
    }

    private int _body_length = 0;
    private ContentParser _content_parser = null;
}
