/*
 * Parses a body whose end is marked only by the end of the stream. Each buffer of network data
 * goes straight to the content parser, and the body never reports itself complete, so another
 * component has to detect the end of the stream.
 */
package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public class BodyParserEOS implements BodyParser
{

    private ContentParser _content_parser = null;

    /**
     * Default constructor
     */
    public BodyParserEOS()
    {
    }

    public void reset()
    {
    }

    public void parseData(final ByteBuffer network_buffer) throws ParsingException
    {
    	// isComplete() is always false here, so the content parser is never told that the data is
    	// final. setContentParser must be called first, or this line throws a
    	// NullPointerException.
    	_content_parser.parseData(network_buffer, isComplete());
    }

    public void setContentParser(final ContentParser body_parser)
    {
    	_content_parser = body_parser;
    }

    /**
     * @see com.dalvinia.net.http.parsing.BodyParser#getContentParser()
     */
    public ContentParser getContentParser()
    {
        return _content_parser;
    }
    
    public boolean isComplete()
    {
        return false;
    }

    public ByteArrayBuffer peekContentBuffer()
    {
        return _content_parser.peekContentBuffer();
    }

    public int getBodyLength()
    {
    	return _content_parser.getDecodedContentLength();
    }

    public int estimateRemainingBytes()
    {
        return -2;//unknown until end of stream
    }

    public boolean isContentRaw()
    {
        // The check compares exact classes, so a subclass of ContentSavingParser counts as not
        // raw. With no parser set, the content is treated as raw.
        return _content_parser == null || _content_parser.getClass() == ContentSavingParser.class;
    }
}
