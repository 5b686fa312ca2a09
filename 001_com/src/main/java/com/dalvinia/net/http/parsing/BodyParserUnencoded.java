package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;

/**
 * HTTP message body parser for un-encoded bodies.
 * The number of bytes in the body must be specified before
 * any parsing is issued.  Parsing continues until this length
 * is satisfied.
 * <BR>
 * No content parser is configured by default; one must be
 * supplied via setContentParser() before use.
 */
public class BodyParserUnencoded implements BodyParser
{
	// -------------------------------------------------------------------------
	// Interface methods
	// -------------------------------------------------------------------------
	
	public void setExpectedBodyLength(int body_length)
	{
		// A content parser must already be set, because suggestRawContentSize() is called on it.
		_body_length = body_length;
		_content_parser.suggestRawContentSize(body_length);
	}

	public void reset()
	{
		// Only the length is cleared; the content parser stays attached.
		_body_length = 0;
	}

	public void parseData(ByteBuffer buffer) throws ParsingException
	{
		int buf_lim = buffer.limit();
		int data_left = estimateRemainingBytes();
		// The limit is clamped so bytes belonging to the next message stay in the buffer. The
		// original limit is restored in finally, even when parsing throws.
		if (buffer.remaining() > data_left)
			buffer.limit(buffer.position()+data_left);
		try
		{
			// The final flag is true when this buffer holds every remaining body byte.
			_content_parser.parseData(buffer, data_left == buffer.remaining());
		}
		finally
		{
			buffer.limit(buf_lim);
		}
	}

	public boolean isComplete()
	{
		// Complete once the raw byte count reaches the expected body length.
		return _content_parser.getRawContentLength() == _body_length;
	}

	public void setContentParser(ContentParser parser)
	{
		_content_parser = parser;
	}

	public ContentParser getContentParser()
	{
		return _content_parser;
	}

	public int estimateRemainingBytes()
	{
		return _body_length - _content_parser.getRawContentLength();
	}

	/**
	 * Indicates whether the content yielded by this parser presents
	 * the raw underlying body from the peer.
	 * @return <CODE>true</code> if there is no content parser or it is a
	 * plain ContentSavingParser; <code>false</code> otherwise.
	 */
	public boolean isContentRaw()
	{
		return _content_parser==null || _content_parser.getClass()==ContentSavingParser.class;
	}

	// -------------------------------------------------------------------------
	// Members
	// -------------------------------------------------------------------------

	private int _body_length = 0;
	private ContentParser _content_parser = null;
}
