/*
 * Splits a binary field into items at any configured field delimiter byte and splits each item at
 * its first name/value delimiter, building the tree through ListFieldFactory with form URL
 * encoding on the leaves. The delimiters come from an immutable UserDefinedNvpParserConfiguration,
 * which also supplies the name and identity.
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

/** User defined parser for input made of items separated by configurable field delimiters,
 * where each item may be a name and value split by a configurable delimiter.
 * 
 * 
 */
public class UserDefinedNvpParser implements BinaryParser {
	private final UserDefinedNvpParserConfiguration _config;
	
	/** Construct defaults for a name value pair (use case is a query string).
	 * 
	 * @param field_delimiter the field delimited in binary form.
	 * @param nvp_delimiter the nvp delimited in binary form.
	 */
	public UserDefinedNvpParser(byte field_delimiter, byte nvp_delimiter) {
		this(new byte[] { field_delimiter  }, nvp_delimiter);
	}
	
	public UserDefinedNvpParser(byte[] field_delimiter, byte nvp_delimiter) {
		this(new UserDefinedNvpParserConfiguration(field_delimiter, nvp_delimiter));
	}
	
	public UserDefinedNvpParser(UserDefinedNvpParserConfiguration config) {
		_config = config;
	}
	
	@Override
	public boolean shouldParse(BaseBinaryFieldFacade field) {
		// Accepts the field as soon as any value byte equals a field delimiter or the name/value
		// delimiter.
		ByteBuffer value_buffer = field.getField().getValue();
		while(value_buffer.remaining() > 0) {
			byte the_byte = value_buffer.get();
			byte[] field_delimiters = _config.getFieldDelimiters();
			for(int i = 0; i < field_delimiters.length; i++) {
				if(the_byte == field_delimiters[i] || the_byte == _config.getNvpDelimiter()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData host) throws ParsingException {
		ListFieldFactory factory = new ListFieldFactory(host, new String(_config.getFieldDelimiters()));
		factory.setLeafEncoding(URLEncoder.FORM_URL_ENCODER);
		factory.addType(FieldType.UserDefined);
		ByteBuffer value = host.getSliceOfValue();
		if(value.hasRemaining()) {
			// nvp holds the buffer position of the current item's first name/value delimiter, or
			// -1 until one is seen; start is where the current item begins.
			int nvp = -1;
			int start = 0;
			do {
				byte the_byte = value.get();
				// Only the first name/value delimiter in an item splits it
				if(the_byte == _config.getNvpDelimiter() && nvp < 0) {
					nvp = value.position() - 1;
				}
				byte[] field_delimiters = _config.getFieldDelimiters();
				for(int i = 0; i < field_delimiters.length; i++) {
					if(the_byte == field_delimiters[i]) {
						int next = value.position();
						// The item ends just before the delimiter. With delimiters , and ; and
						// separator :, the value a:1;b gives item 0..3, split at 1 into name a and
						// value 1, and the next item starts at 4.
						addField(factory, start, nvp, next - 1);
						start = next;
						nvp = -1;
					}
				}
			} while(value.hasRemaining());
			// The last item runs to the buffer limit, here b from 4 to 5; a trailing delimiter
			// leaves an empty final item that addField skips.
			addField(factory, start, nvp, value.limit());
		}
		return factory.createField();
	}
	
	private void addField(ListFieldFactory factory, int start, int nvp, int end) {
		// Empty items, such as the gap between two adjacent delimiters, add no field.
		if(start == end) {
			return;
		}
		// The name is offset from the item start and the value begins one byte after the
		// separator, so an item like a: gets a zero-length value.
		if(nvp >= 0) {
			NameValueFieldFactory nvf = factory.startNameValuePair(start, end - start);
			nvf.setName(0, nvp - start);
			int val_start = nvp + 1;
			nvf.setValue(val_start - start, end - val_start);
			nvf.createField();
		} else {
			factory.addField(start, end - start);
		}
	}

	@Override
	public String getName() {
		StringBuffer field_delims = new StringBuffer();
		for(byte delim : _config.getFieldDelimiters()) {
			field_delims.append((char)delim);
		}
		return TextFactory.getText("Parser.UserDefined.name", new Object[] { field_delims.toString(), Character.valueOf((char)_config.getNvpDelimiter()) });
	}

	@Override
	public FieldFacadeRelativeUID getIdentity() {
		// Identity bytes are the sorted field delimiters followed by the name/value delimiter.
		// Parsers given the same delimiters in any order therefore share one name-based UUID.
		byte[] identity = Arrays.copyOfRange(_config.getFieldDelimiters(), 0, _config.getFieldDelimiters().length + 1);
		identity[identity.length-1] = _config.getNvpDelimiter();
		return new FieldFacadeRelativeUID("nvp(" + UUID.nameUUIDFromBytes(identity).toString() + ")");
	}
	
	@Override
	public ParserConfiguration getConfiguration() {
		return new UserDefinedNvpParserConfiguration(_config.getFieldDelimiters(), _config.getNvpDelimiter());
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
	public static final UserDefinedNvpParser EXAMPLE = new UserDefinedNvpParser(UserDefinedNvpParserConfiguration.EXAMPLE);
}
