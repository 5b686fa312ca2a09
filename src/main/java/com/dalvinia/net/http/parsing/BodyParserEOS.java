package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * This implementation of BodyParser handles the case where an unknown amount of
 * content data is returned until the connection socket closes.
 *
 */
public class BodyParserEOS implements BodyParser
{

    @Override
    public void reset() {
        // Nothing to do at the moment
    }

    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException {
        _content_parser.parseData(buffer, isComplete());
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
    public boolean isComplete() {
        return false; // Never!
    }

    public ByteArrayBuffer peekContentBuffer() {
        return _content_parser.peekContentBuffer();
    }

    public int getBodyLength() {
        return _content_parser.getDecodedContentLength();
    }

    @Override
    public int estimateRemainingBytes() {
        return -2;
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

    private ContentParser _content_parser = null;
}
