/*
 * Splits JSON-like text into a tree of fields: lists, objects made of name-value pairs, quoted
 * strings and bare tokens. shouldParse needs a system property switched on. It then accepts a
 * Content-Type matching a JSON type, or a form field, or a form field's child, whose value starts
 * with [ or { and then a quote. parse uses a RecursiveFieldFactory as its cursor. parseRoot
 * dispatches on the current byte, and each parse method opens a factory level, advances over its
 * bytes and closes the level in a finally block. An unexpected start token is logged, not
 * rejected.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.JavascriptEncodingTransform;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.RecursiveFieldFactory;

import java.nio.ByteBuffer;

public class JSONParser implements BinaryParser
{
	/**
	 * Private; callers use the shared INSTANCE.
	 */
	private JSONParser()
	{
		super();
	}

	@Override
	public String getName()
	{
		return TextFactory.getText("Parser.JSON.name");
	}

	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("JSON");
	}

	public boolean isHeaderTaggedJSON(BaseBinaryFieldFacade field)
	{
		if(!SystemProperties.getInstance().getShouldParseJSON())
		{
			return false;
		}
		if(!(field instanceof HeaderTaggedFieldFacade))
		{
			return false;
		}
		HeaderSet headers = ((HeaderTaggedFieldFacade)field).getHeaders();
		if(headers == null)
		{
			return false;
		}
		HeaderValueAttributesMap attributes = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if(attributes == null)
		{
			return false;
		}
		// Only the base value is tested, so parameters such as a charset do not affect the match.
		return HttpConstants.CONTENT_TYPES_JSON.matcher(attributes.getBaseValue()).matches();
	}

	@Override
	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		//have to either be a well tagged JSON type or we check the value to see if we believe it is JSON.
		if(!isHeaderTaggedJSON(field) && !looksLikeItMightBeJSON(field))
		{
			return false;
		}
		return true;
	}

	public boolean looksLikeItMightBeJSON(BaseBinaryFieldFacade field)
	{
		if(!SystemProperties.getInstance().getShouldParseJSONInFormFields())
		{
			return false;
		}
		if(!field.isType(FieldType.FormField) && (field.getParent() == null || (!field.getParent().isType(FieldType.FormField))))
		{
			return false;
		}
		//only true if the next non-whitespace character is a { or [ and after that a "string begin.
		ByteBuffer value_buffer = field.getField().getValue();
		while(value_buffer.remaining() > 0)
		{
			final byte the_byte = value_buffer.get();
			if(the_byte == '[' || the_byte == '{')
			{
				break;
			}
			if(WHITESPACE.indexOf(the_byte) < 0)
			{
				return false; //did not find the start of the JSON yet.
			}
		}
		//Now find the next (non whitespace character to test!
		while(value_buffer.remaining() > 0)
		{
			final byte the_byte = value_buffer.get();
			if(the_byte == '"')
			{
				return true;
			}
			if(WHITESPACE.indexOf(the_byte) >= 0)
			{
				continue;
			}
			return false; //did not find the next quote yet.
		}
		return false;
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData host) throws ParsingException
	{
		RecursiveFieldFactory factory = new RecursiveFieldFactory(host.getValue(),FieldType.JSON);
		// Loops so that several top-level values in one field, e.g. "{} []", each become a root
		// field.
		while(factory.hasRemaining())
		{
			eatCharacters(WHITESPACE,factory);
			parseRoot(factory);
		}
		return factory.result();
	}
	private void parseRoot(RecursiveFieldFactory factory) throws ParsingException
	{
		parseRoot(factory,null);
	}
	private void parseRoot(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		// Creates no field once input is exhausted, e.g. after trailing whitespace.
		if(!factory.hasRemaining())
		{
			return;
		}
		if(factory.value() == BEGIN_LIST)
		{
			parseList(factory,annotation);
		}
		else if(factory.value() == BEGIN_OBJECT)
		{
			parseObject(factory,annotation);
		}
		else if(QUOTES.indexOf(factory.value()) >= 0)
		{
			parseQuotedString(factory,annotation);
		}
		else
		{
			parseThingie(factory,annotation);
		}
	}
	/**
	 * Stops at the first byte not in chars or when no input remains. indexOf takes the byte as a
	 * code point, so bytes of 0x80 and above are negative and never match any set here.
	 */
	private void eatCharacters(String chars, RecursiveFieldFactory factory)
	{
		while(chars.indexOf(factory.value()) >= 0 && factory.hasRemaining())
		{
			factory.advance();
		}
	}

	private void parseList(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		if(factory.value() != BEGIN_LIST)
		{
			Debug.log.out("JSONParser: began parsing a list, but not on a list begin token");
		}
		try
		{
			factory.beginList(true,", ");
			factory.annotate(annotation);
			//eat the begin list.
			factory.advance();
			//not continue until we see a listEnd.
			while(true)
			{
				eatCharacters(WHITESPACE + LIST_DELIMITER, factory);
				// Lists also stop at end of input, so an unclosed list such as "[1, 2" ends here
				// and the finally block closes the level.
				if(factory.value() == END_LIST || !factory.hasRemaining())
				{
					return;
				}
				// Elements go through parseRoot without an annotation, so values inside a list are
				// not tagged Name or Value.
				parseRoot(factory);
			}
		}
		finally
		{
			// Runs on normal return and on exceptions alike, so the list level is closed before
			// the closing bracket is consumed.
			factory.endVerifyingProgress(true);
			if(factory.hasRemaining())
			{
				factory.advance(); //has to be the list end!
			}
		}
	}

	private void parseObject(RecursiveFieldFactory factory,  FieldType annotation) throws ParsingException
	{
		if(factory.value() != BEGIN_OBJECT)
		{
			Debug.log.out("JSONParser: began parsing an object, but not on a object begin token");
		}
		try
		{
			factory.beginList(true,", ");
			factory.annotate(annotation);
			//eat the begin object.
			factory.advance();
			//not continue until we see an object end.
			while(true)
			{
				eatCharacters(WHITESPACE + LIST_DELIMITER, factory);
				if(factory.value() == END_OBJECT)
				{
					return;
				}
				//have to have a name, white space then a name-value-delimiter and more white-space then a value.
				try
				{
					// Each pair gets its own factory level, which the inner finally closes even if
					// parsing the name or value throws. For "a":1, the quoted string is annotated
					// Name and the bare token 1 is annotated Value.
					factory.beginNameValuePair(true);
					eatCharacters(WHITESPACE, factory); //eat any leading white-space.
					parseRoot(factory,FieldType.Name);
					// The colon and its surrounding whitespace are skipped together, so "a" : 1
					// and "a":1 parse the same way.
					eatCharacters(WHITESPACE + NAME_VALUE_DELIMITER,factory);
					parseRoot(factory, FieldType.Value);
				}
				finally
				{
					factory.endVerifyingProgress(false);
				}
			}
		}
		finally
		{
			factory.endVerifyingProgress(true);
			if(factory.hasRemaining())
			{
				factory.advance(); //has to be the object end!
			}
		}
	}

	private void parseThingie(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		//we'll peel off characters up to the next special character.
		try
		{
			// Bare tokens such as numbers, true or null run until the next special byte, so "12,"
			// stops before the comma.
			factory.begin(true);
			factory.annotate(annotation);
			while(SPECIAL.indexOf(factory.value()) < 0 && factory.hasRemaining())
			{
				factory.advance();
			}
		}
		finally
		{
			factory.endVerifyingProgress(false);
		}
	}

	private void parseQuotedString(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		byte begin_quote = factory.value();
		if(QUOTES.indexOf(begin_quote) < 0)
		{
			Debug.log.out("JSONParser: began parsing a quoted string, but not on a quotation mark");
		}
		try
		{
			factory.begin(false, JavascriptEncodingTransform.ENCODE);
			factory.annotate(annotation);
			factory.advance(); //get that begin quote in!
			boolean escape = false;
			// escape is true only right after an unescaped backslash. So "a\"b" continues past the
			// escaped quote, while "a\\" ends at the quote after the double backslash. The closing
			// quote must match the opening one, so 'it"s' stays open past the double quote.
			while(factory.hasRemaining() && (escape || factory.value() != begin_quote))
			{
				escape = !escape && factory.value() == ESCAPE;
				factory.advance();
			}
		}
		finally
		{
			// The closing quote is advanced over only after the level ends. At end of input, an
			// unterminated string such as "abc is closed as it stands.
			factory.end(false);
			if(factory.hasRemaining())
			{
				factory.advance(); //better be the quote.
			}
		}
	}
	@Override
	public ParserConfiguration getConfiguration()
	{
		return null; //no configuration for this parser.
	}
	private final char BEGIN_LIST='[';
	private final char END_LIST=']';
	private final char BEGIN_OBJECT = '{';
	private final char END_OBJECT = '}';
	private final char LIST_DELIMITER = ',';
	private final char NAME_VALUE_DELIMITER = ':';

	private final char ESCAPE = '\\';
	private final String WHITESPACE = " \t\r\n\f";
	private final String QUOTES = "\"'";
	/**
	 * Any of these bytes ends a bare token. The leading empty string forces string concatenation;
	 * without it, the first two chars would be added as numbers.
	 */
	private final String SPECIAL=BEGIN_LIST + "" + END_LIST + BEGIN_OBJECT + END_OBJECT + LIST_DELIMITER + NAME_VALUE_DELIMITER + WHITESPACE + QUOTES;

	public static JSONParser INSTANCE = new JSONParser();
}
