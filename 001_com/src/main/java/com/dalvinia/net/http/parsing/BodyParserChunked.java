package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

/**
 * HTTP message body parser for chunked-encoded bodies.
 * <p/>
 * Call setChunkBuffer() or setContentParser() to specify
 * a different ContentParser or chunk buffer for the body content.
 * <p/>
 * If setChunkBuffer() or setContentParser() is called and a body already
 * contains parsed content, that content will be discarded and any
 * results returned to a client of the ContentParser will only reflect
 * continued parsing of the body.
 */
public class BodyParserChunked implements BodyParser
{
	// ---------------------------------------------------------------------
	// Interface methods and utilities
	// ---------------------------------------------------------------------

	public void reset()
	{
		_chunk_parser.reset();
		_chunks_complete = false;
		_footer_parser.reset();
	}

	/**
	 * Configure this parser for a new set of content.
	 * If the current configuration contains a chunk buffer that is
	 * different from the input ContentParser's content buffer and
	 * it has accumulated content, the chunk buffer will be discarded.
	 */
	public void setContentParser(ContentParser cp)
	{
		// Setting the same parser is a no-op, so content already accumulated in the chunk buffer
		// is kept.
		if (cp == getContentParser())
			return;
		// This must be read before the swap. When the old parser writes straight into the chunk
		// buffer (not dechunking), that shared buffer is dropped once the new parser is set.
		boolean reset_chunk_buffer = !isDechunking();
		_chunk_parser.setContentParser(cp);
		if (reset_chunk_buffer)
			setChunkBuffer(null);
	}

	public ContentParser getContentParser()
	{
		return _chunk_parser.getContentParser();
	}

	/**
	 * Configure this parser to utilize a chunk buffer to hold the raw,
	 * pre-dechunked form of parsed content.  By saving this chunked ByteBuffer
	 * content, the body can be re-parsed into dechunked form on request.
	 */
	public void setChunkBuffer(ByteArrayBuffer bab)
	{
		_chunk_parser.setChunkBuffer(bab);
	}

	public void parseData(ByteBuffer buffer) throws ParsingException
	{
		if (!_chunks_complete)
		{
			boolean done = false;
			// Each pass parses one chunk. The loop ends at the zero-size last chunk, or returns
			// mid-chunk when the buffer runs out, and resumes on the next call.
			while (!done)
			{
				_chunk_parser.parseData(buffer);
				if (_chunk_parser.isComplete())
				{
					if (_chunk_parser.getChunkSize()==0)
					{
						done = true;
					}
					// The chunk parser is reset after every complete chunk, the last one included,
					// so it starts clean on the next chunk header.
					_chunk_parser.reset();
				}
				else return;
			}
			// This is set only after the zero-size chunk, so later calls go straight to the
			// footer.
			_chunks_complete = true;
		}
		if (!_footer_parser.isHeaderComplete())
		{
			// The position is saved so that, in raw mode, the footer bytes can also be handed to
			// the content parser.
			int pos = buffer.position();
			_footer_parser.parseData(buffer);
			if (!isDechunking())
			{
				// This rewinds to before the footer so the content parser receives the same bytes
				// the footer parser consumed. They are flagged final once the footer is complete.
				buffer.position(pos);
				_chunk_parser.getContentParser().parseData(buffer, _footer_parser.isHeaderComplete());
			}
		}
	}

	public boolean isComplete()
	{
		return _chunks_complete && _footer_parser.isHeaderComplete();
	}

	/**
	 * Return a guess as to how many more bytes the parser might like to see.
	 * @return the chunk parser's estimate while chunks remain, -3 while the
	 * footer headers are still being parsed, or 0 once parsing is complete.
	 */
	public int estimateRemainingBytes()
	{
		if (_chunks_complete)
		{
			if (_footer_parser.isHeaderComplete())
				return 0;
			else
				return -3;
		}
		return _chunk_parser.estimateRemainingBytes();
	}

	/**
	 * Indicates whether the content yielded by this parser presents
	 * the raw underlying body from the peer. If not, the content
	 * bytes will have been de-chunked at some point.
	 * @return <CODE>true</code> if the output is the raw network content;
	 * <code>false</code> if it has been de-chunked.
	 */
	public boolean isContentRaw()
	{
		return !isDechunking();
	}

	public boolean isDechunking()
	{
		ContentParser parser = _chunk_parser.getContentParser();
		ByteArrayBuffer content_buffer = null;
		if (parser != null)
			content_buffer = parser.peekContentBuffer();
		// Dechunking is assumed whenever the content parser has no buffer, or a buffer other than
		// the chunk buffer. Only a shared buffer means raw chunked bytes are being saved.
		return content_buffer == null ||
			   content_buffer != _chunk_parser.peekChunkBuffer();
	}

	// ---------------------------------------------------------------------
	// Class utilities
	// ---------------------------------------------------------------------

	/**
	 * Unchunk a an array of raw, chunked body content.
	 * @param data byte array containing raw, network-level HTTP-chunked content
	 * @param length the # valid bytes from the beginning of 'data'
	 * @return the unchunked body content held by a single new ByteArrayBuffer, or null if the
	 * chunked content is malformed or incomplete
	 */
	public static ByteArrayBuffer unchunkData(byte[] data, int length)
	{
		BodyParserChunked parser = new BodyParserChunked();
		ContentSavingParser csp = new ContentSavingParser();
		parser.setContentParser(csp);
		try
		{
			ParserUtils.feedParser(parser, null, data, length, 1000);
		}
		catch (ParsingException e)
		{
			System.out.println(e);
			return null;
		}
		if (!parser.isComplete())
			return null;
		return csp.peekContentBuffer();
	}

	// ---------------------------------------------------------------------
	// Members
	// ---------------------------------------------------------------------
	
	private ChunkParser _chunk_parser = new ChunkParser();
	private HeaderParser _footer_parser = new HeaderParser();
	private boolean _chunks_complete = false;
}
