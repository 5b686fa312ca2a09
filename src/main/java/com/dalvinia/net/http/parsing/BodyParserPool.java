package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;

import java.util.ArrayList;

/**
 * Factory class for creating BodyParser instances.  It pools instances
 * for reuse, minimizing object garbage from short, intense transaction
 * generation.
 */
public class BodyParserPool
{
	public BodyParserPool(int content_parser_pool_size)
	{
		this(new ContentParserFactory(content_parser_pool_size));
	}

	/**
	 * Construct with a factory for content-level parsers.
	 * Each body parser instance fetches and returns a content parser
	 * for use by the message contents.
	 * @param content_parsers the ContentParserFactory to use
	 */
	public BodyParserPool(ContentParserFactory content_parsers)
	{
		// Every parser handed out is configured through this factory, so it must not be null.
		if (content_parsers == null)
			throw new NullPointerException("Content Parser Factory required");
		_content_parsers = content_parsers;
	}

	/**
	 * Return a parser for the given message.
	 * @see #getParser(HttpMessage, HttpRequest, boolean, boolean)
	 */
	public BodyParser getParser(HttpMessage message,
		boolean save_content, boolean decode) throws ParsingException
	{
		return getParser(message, null, save_content, decode);
	}

	/**
	 * Return a parser for the given message.
	 * The returned instance may be reused and should be returned via
	 * returnParser() when its parsing has completed and no further contents
	 * need to be retrieved from it.
	 * @param message the HttpMessage to parse
	 * @param request the associated HTTP request or null if one is not available
	 * @param save_content true to configure a ContentSavingParser
	 * @param decode true to enable entity decoding
	 * @return the appropriate BodyParser for the message
	 * @throws ParsingException if the parser cannot be constructed
	 */
	public BodyParser getParser(HttpMessage message, HttpRequest request,
		boolean save_content, boolean decode) throws ParsingException
	{
		Class<? extends BodyParser> parser_type =
		  BodyParserFactory.determineParserType(message, request);
		// no body (e.g. a 304, or a Content-Length of 0 with the pool empty): no parser
		if (parser_type == null || (parser_type == BodyParserUnencoded.class && BodyParserFactory.getContentLength(message) == 0))
			return null;
		BodyParser bp = null;
		if (parser_type == BodyParserChunked.class)
		{
			// Each pool is used as a stack; taking the last element avoids shifting the list.
			int size = _chunked_parsers.size();
			if (size > 0)
			{
				bp = _chunked_parsers.remove(size-1);
			}
			else
				bp = BodyParserFactory.createParser(
					BodyParserChunked.class, message, save_content, decode);
		}
		else if (parser_type == BodyParserUnencoded.class)
		{
			// Unencoded parsers are reused only from the pool. When it is empty, they come from
			// the factory below.
			int size = _unencoded_parsers.size();
			if (size > 0)
			{
				// Parse the Content-Length header value.
				HeaderSet headers = message.getHeaders();
				HeaderSetMap map = headers.getMap();
				int content_length_index = map.findHeaderIndex(HeaderID.CONTENT_LENGTH);
				int length = ByteArrayUtils.parseIntegerValue(
					headers.peekBytes(), map.getHeaderValueIndex(content_length_index),
					map.getHeaderValueLength(content_length_index));
				// A zero Content-Length yields null, meaning no body parser.
				if (length == 0)
					return null;
				BodyParserUnencoded body_parser = (BodyParserUnencoded)_unencoded_parsers.remove(size - 1);
				// The content parser is configured before setExpectedBodyLength(), which calls
				// suggestRawContentSize() on it. It is configured again at the common step below.
				_content_parsers.configureParserFor(body_parser, message, save_content, decode);
				body_parser.setExpectedBodyLength(length);
				bp = body_parser;
			}
		}
		else if (parser_type == BodyParserEOS.class)
		{
			int size = _eos_parsers.size();
			if (size > 0)
			{
				bp = _eos_parsers.remove(size - 1);
			}
		}
		// Types with no pooled instance, and any other parser type, are built by the factory.
		if (bp == null)
		{
			bp = BodyParserFactory.createParser(parser_type, message, save_content, decode);
		}
		// Every returned parser, pooled or new, gets its content parser configured here.
		_content_parsers.configureParserFor(bp, message, save_content, decode);
		return bp;
	}

	/**
	 * Return a BodyParser instance to the pool.
	 * @param parser the BodyParser to return
	 */
	public void returnParser(BodyParser parser)
	{
		ContentParser cp = parser.getContentParser();
		Class<? extends BodyParser> parser_type = parser.getClass();
		if (cp != null)
		{
			// Have chunked parser? - but only deal with recycling if we're not
			// dechunking...
			if (BodyParserChunked.class.isAssignableFrom(parser_type))
			{
				BodyParserChunked bpc = (BodyParserChunked)parser;
				if (!bpc.isDechunking())
					bpc.setChunkBuffer(null);
			}
			// The body parser is detached before the content parser is recycled, so a pooled body
			// parser holds no content parser that may be handed out again.
			parser.setContentParser(null);
			_content_parsers.recycle(cp);
		}
		parser.reset();
		// Only exact class matches are pooled. Subclasses are reset but then dropped.
		if (parser_type == BodyParserChunked.class)
		{
			_chunked_parsers.add(parser);
		}
		else if (parser_type == BodyParserUnencoded.class)
		{
			_unencoded_parsers.add(parser);
		}
		else if (parser_type == BodyParserEOS.class)
		{
			_eos_parsers.add(parser);
		}
	}

	// Members
	private final ArrayList<BodyParser> _chunked_parsers = new ArrayList<BodyParser>();
	private final ArrayList<BodyParser> _unencoded_parsers = new ArrayList<BodyParser>();
	private final ArrayList<BodyParser> _eos_parsers = new ArrayList<BodyParser>();
	private final ContentParserFactory _content_parsers;
}
