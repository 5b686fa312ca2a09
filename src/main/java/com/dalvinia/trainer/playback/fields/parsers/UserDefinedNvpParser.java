/*
 * Splits a binary value into fields on any of several single-byte field delimiters. A field that
 * contains the name-value delimiter byte becomes a name/value pair. shouldParse accepts any value
 * holding one of these bytes. parse walks the value slice once, tracking where the current field
 * starts and where its first name-value delimiter lies, and passes each finished span to addField.
 * Leaf values use form URL encoding.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class UserDefinedNvpParser
	implements BinaryParser
{
	private final UserDefinedNvpParserConfiguration _config;
	
	public UserDefinedNvpParser(byte field_delimiter, byte nvp_delimiter)
	{
		// Wraps the single field delimiter in a one-element array, so both constructors share one
		// configuration path.
		this(new byte[] { field_delimiter }, nvp_delimiter);
	}
	
	public UserDefinedNvpParser(byte[] field_delimiter, byte nvp_delimiter)
	{
		this(new UserDefinedNvpParserConfiguration(field_delimiter, nvp_delimiter));
	}
	
	public UserDefinedNvpParser(UserDefinedNvpParserConfiguration config)
	{
		_config = config;
	}

	@Override
	public boolean shouldParse(BaseBinaryFieldFacade field) 
	{
		ByteBuffer value_buffer = field.getField().getValue();
		while (value_buffer.remaining() > 0)
		{
			// Reads with relative get, which moves the position of the buffer returned by
			// getValue.
			byte the_byte = value_buffer.get();
			byte[] field_delimiters = _config.getFieldDelimiters();
			for (int i = 0; i < field_delimiters.length; ++i)
			{
				if (the_byte == field_delimiters[i] || the_byte == _config.getNvpDelimiter())
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData host)
			throws ParsingException 
	{
		ListFieldFactory factory = new ListFieldFactory(host, new String(_config.getFieldDelimiters()));
		factory.setLeafEncoding(URLEncoder.FORM_URL_ENCODER);
		factory.addType(FieldType.UserDefined);
		ByteBuffer value = host.getSliceOfValue();
		
		if (value.hasRemaining())
		{
			int nvp = -1;
			int start = 0;
			
			while (true)
			{
				byte the_byte = value.get();
				
				if (the_byte == _config.getNvpDelimiter() && nvp < 0)
				{
					// Only the first name-value delimiter in a field is recorded, so "a=b=c" gives
					// name "a" and value "b=c".
					nvp = value.position() - 1;
				}
				
				byte[] field_delimiters = _config.getFieldDelimiters();
				for (int i = 0; i < field_delimiters.length; ++i)
				{
					if (the_byte == field_delimiters[i])
					{
						// The position is already past the delimiter, so next-1 is the delimiter's
						// index. For "a=1&b=2" with '&' and '=', the '&' at 3 closes span 0..3
						// with nvp 1, giving name "a" and value "1".
						int next = value.position();
						addField(factory, start, nvp, next - 1);
						start = next;
						nvp = -1;
					}
				}
				
				if (!value.hasRemaining())
				{
					// The last field runs to the limit; for "a=1&b=2" this is addField(4, 5, 7),
					// giving name "b" and value "2".
					addField(factory, start, nvp, value.limit());
					break;
				}
			}
		}
		return factory.createField();
	}
	
	/**
	 * start and end bound the span with end exclusive, and name and value offsets are made
	 * relative to start. Empty spans, such as the one between two adjacent field delimiters,
	 * produce nothing.
	 */
	private void addField(ListFieldFactory factory, int start, int nvp, int end)
	{
		if (start == end)
		{
			return;
		}
		
		if (nvp >= 0)
		{
			NameValueFieldFactory nvf = factory.startNameValuePair(start, end - start);
			nvf.setName(0, nvp - start);
			int val_start = nvp + 1;
			nvf.setValue(val_start - start, end - val_start);
			nvf.createField();
		}
		else
		{
			factory.addField(start, end - start);
		}
	}

	@Override
	public String getName() 
	{		
		StringBuffer field_delims = new StringBuffer();
		for (byte delim: _config.getFieldDelimiters())
		{
			field_delims.append((char)delim);
		}
		return TextFactory.getText("Parser.UserDefined.name", field_delims.toString(), (char)_config.getNvpDelimiter()); 
	}

	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		// Copies the field delimiters into an array one byte longer and places the name-value
		// delimiter last, so "&;" with '=' is hashed as "&;=".
		byte[] identity = Arrays.copyOfRange(_config.getFieldDelimiters(), 0, _config.getFieldDelimiters().length + 1);
		identity[identity.length - 1] = _config.getNvpDelimiter();
		
		return new FieldFacadeRelativeUID("nvp(" + UUID.nameUUIDFromBytes(identity).toString() + ")");
	}

	@Override
	public ParserConfiguration getConfiguration() 
	{		
		return new UserDefinedNvpParserConfiguration(_config.getFieldDelimiters(), _config.getNvpDelimiter());
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	public static final UserDefinedNvpParser EXAMPLE = new UserDefinedNvpParser(UserDefinedNvpParserConfiguration.EXAMPLE);
}
