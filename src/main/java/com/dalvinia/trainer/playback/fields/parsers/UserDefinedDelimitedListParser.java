/*
 * Splits a binary field value into list items wherever a configured delimiter string occurs,
 * comparing the delimiter's UTF-8 bytes against the raw value. shouldParse offers the parser for
 * any value that contains the delimiter. parse walks the value slice with the same byte search and
 * feeds each item's offset and length into a ListFieldFactory tagged as user defined. The identity
 * is derived from the delimiter bytes alone, so parsers with equal delimiters report the same
 * identity.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class UserDefinedDelimitedListParser
	implements BinaryParser
{
	private final UserDefinedDelimitedListParserConfiguration _config;
	/**
	 * Encoded once here, so the searches in shouldParse and parse compare bytes directly,
	 * multi-byte delimiters included.
	 */
	private final byte[] _delimiter_bytes;
	
	public UserDefinedDelimitedListParser(UserDefinedDelimitedListParserConfiguration config)
	{
		_config = config;
		_delimiter_bytes = config.getDelimiter().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public boolean shouldParse(BaseBinaryFieldFacade field) 
	{
		ByteBuffer value_buffer = field.getField().getValue();
		if (indexOfDelimiter(value_buffer, _delimiter_bytes) >= 0)
		{
			return true;
		}
		
		return false;
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData host)
			throws ParsingException 
	{		
		ListFieldFactory factory = new ListFieldFactory(host, _config.getDelimiter());
		factory.addType(FieldType.UserDefined);
		ByteBuffer value = host.getSliceOfValue();
		
		if (value.hasRemaining())
		{
			int start = value.position();
			int limit = value.limit();
			while (start < limit)
			{
				value.position(start);
				// indexOfDelimiter searches from the buffer's current position, which is why the
				// position is reset to start on each pass; the index it returns is absolute. With
				// "||" and "a||||b" the items are (0,1) and (5,1): the empty gap found at 3 is
				// skipped, and the tail is added after the loop.
				int delim_pos = indexOfDelimiter(value, _delimiter_bytes);
				if (delim_pos < 0)
				{
					break;
				}
				
				if (start < delim_pos)
				{
					factory.addField(start, delim_pos - start);
				}
				// Stepping past the whole delimiter only makes progress because the configuration
				// rejects an empty delimiter; with length zero, start would never move.
				start = delim_pos + _delimiter_bytes.length;
			}
			// Whatever follows the last delimiter becomes the final item; a value with no
			// delimiter at all yields a single item covering the whole slice.
			if (start < limit)
			{
				factory.addField(start, limit - start);
			}
		}
		
		return factory.createField();
	}
	
	/**
	 * Naive scan that reads with absolute get, so the buffer position is left unchanged. Returns
	 * the absolute index of the first full match at or after the position, or -1 when there is
	 * none or the needle is longer than the remaining bytes.
	 */
	private static int indexOfDelimiter(ByteBuffer buffer, byte[] needle)
	{
		int pos = buffer.position();
		int remaining = buffer.remaining();
		if (needle.length > remaining)
		{
			return -1;
		}
		
		int search_limit = pos + remaining - needle.length;
		search:
		for (int i = pos; i <= search_limit; ++i)
		{
			for (int j = 0; j < needle.length; ++j)
			{
				if (buffer.get(i+j) != needle[j])
				{
					continue search;
				}
			}
			return i;
		}
		return -1;
	}

	@Override
	public String getName() 
	{
		return TextFactory.getText("Parser.DelimitedList.name", _config.getDelimiter()); //$NON-NLS-1$
	}

	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		// nameUUIDFromBytes gives a name-based UUID, so the same delimiter bytes always produce
		// the same identity string.
		return new FieldFacadeRelativeUID("delimitedlist(" + UUID.nameUUIDFromBytes(_delimiter_bytes).toString() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public ParserConfiguration getConfiguration() 
	{
		// Returns a fresh configuration holding the same delimiter rather than the stored
		// instance.
		return new UserDefinedDelimitedListParserConfiguration(_config.getDelimiter());
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	public static final UserDefinedDelimitedListParser EXAMPLE = new UserDefinedDelimitedListParser(UserDefinedDelimitedListParserConfiguration.EXAMPLE);
}
