/*
 * Finds JSON in message bodies and form fields and splits it into a tree of nested fields through
 * a RecursiveFieldFactory. shouldParse accepts a field whose Content-Type matches the JSON types,
 * or a form field, or a child of one, whose value opens with [ or { and then a double quote; a
 * system property gates each test. parse moves a cursor held by the factory, and parseRoot
 * dispatches on the current byte to list, object, quoted-string or bare-token handlers. Those
 * handlers recurse through parseRoot, and each one opens a factory node and closes it in a finally
 * block. The scan is lenient: it accepts single quotes, stray commas and unquoted names, and it
 * does not check number or literal syntax.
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

/**
 * Parser for JSON objects in request/response bodies.
 */
public class JSONParser implements BinaryParser
{
	/**
	 * Private, so callers use INSTANCE.
	 */
	private JSONParser()
	{
	}

	public String getName()
	{
		return TextFactory.getText("Parser.JSON.name");
	}

	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("JSON");
	}

	public boolean isHeaderTaggedJSON(BaseBinaryFieldFacade field)
	{
		if (!SystemProperties.getInstance().getShouldParseJSON())
		{
			return false;
		}
		if (!(field instanceof HeaderTaggedFieldFacade))
		{
			return false;
		}
		HeaderSet headers = ((HeaderTaggedFieldFacade) field).getHeaders();
		if (headers == null)
		{
			return false;
		}
		// Only the base value of Content-Type is tested, so attributes after it do not change the
		// outcome.
		HeaderValueAttributesMap attributes = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (attributes == null)
		{
			return false;
		}
		return HttpConstants.CONTENT_TYPES_JSON.matcher(attributes.getBaseValue()).matches();
	}

	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		return isHeaderTaggedJSON(field) || looksLikeItMightBeJSON(field);
	}

	/**
	 * We'll try to parse this field as json if it's formfield with a value that appears to
	 * be json (only ws preceeding a [ or { object marker, then ws ignored) then a quoted
	 * string (double quotes only).  It's possible that ordinary form values could
	 * be compatible with this rule.
	 */
	public boolean looksLikeItMightBeJSON(BaseBinaryFieldFacade field)
	{
		if (!SystemProperties.getInstance().getShouldParseJSONInFormFields())
		{
			return false;
		}
		// A field qualifies if it is a form field itself or if its direct parent is one.
		if (!field.isType(FieldType.FormField))
		{
			if (field.getParent() == null || !field.getParent().isType(FieldType.FormField))
			{
				return false;
			}
		}
		ByteBuffer value_buffer = field.getField().getValue();
		// Example: for '  {"a":1}' the spaces are skipped, the loop stops at '{' and the next loop
		// finds '"' and returns true; for '[1,2]' the '1' makes it return false.
		while (value_buffer.remaining() > 0)
		{
			byte the_byte = value_buffer.get();
			if (the_byte == '[' || the_byte == '{')
			{
				break;
			}
			else if (WHITESPACE.indexOf(the_byte) < 0)
			{
				return false;
			}
		}
		while (value_buffer.remaining() > 0)
		{
			byte the_byte = value_buffer.get();
			if (the_byte == '"')
			{
				return true;
			}
			else if (WHITESPACE.indexOf(the_byte) < 0)
			{
				return false;
			}
		}
		// Reached when the data ends before any quote, as for '{}', ' [ ' or an empty value.
		return false;
	}

	public ParsedBinaryFieldData parse(BinaryValueFieldData src) throws ParsingException
	{
		RecursiveFieldFactory factory = new RecursiveFieldFactory(src.getValue(), FieldType.JSON);
		// Several top-level values are scanned one after another; for '{} []' the object is read
		// first and then the list.
		while (factory.hasRemaining())
		{
			eatCharacters(WHITESPACE, factory);
			parseRoot(factory);
		}
		return factory.result();
	}

	private void parseRoot(RecursiveFieldFactory factory) throws ParsingException
	{
		parseRoot(factory, null);
	}

	/**
	 * annotation marks a node as the Name or Value of an object member; it is null for list
	 * elements and roots.
	 */
	private void parseRoot(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		if (!factory.hasRemaining())
		{
			return;
		}
		// Anything that is not [, { or a quote, such as a number, true or an unquoted name, is
		// read as a bare token.
		if (factory.value() == BEGIN_LIST)
		{
			parseList(factory, annotation);
		}
		else if (factory.value() == BEGIN_OBJECT)
		{
			parseObject(factory, annotation);
		}
		else if (QUOTES.indexOf(factory.value()) >= 0)
		{
			parseQuotedString(factory, annotation);
		}
		else
		{
			parseThingie(factory, annotation);
		}
	}

	/**
	 * Advances past every byte found in s and stops at the first other byte or at the end of the
	 * data.
	 */
	private void eatCharacters(String s, RecursiveFieldFactory factory)
	{
		while (s.indexOf(factory.value()) >= 0 && factory.hasRemaining())
		{
			factory.advance();
		}
	}

	private void parseList(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		if (factory.value() != BEGIN_LIST)
		{
			Debug.log.out("JSONParser: began parsing a list, but not on a list begin token");
		}
		try
		{
			factory.beginList(true, ", ");
			factory.annotate(annotation);
			factory.advance();
			while (true)
			{
				// Commas are skipped like whitespace, so '[1,,2]' gives two elements.
				eatCharacters(WHITESPACE + LIST_DELIMITER, factory);
				if (factory.value() == END_LIST || !factory.hasRemaining())
				{
					break;
				}
				parseRoot(factory);
			}
		}
		finally
		{
			// The list node is closed even when a nested parse throws; the closing ']' is stepped
			// over only if data remains, so a truncated '[1, 2' ends at the end of the data.
			factory.endVerifyingProgress(true);
			if (factory.hasRemaining())
			{
				factory.advance();
			}
		}
	}

	private void parseObject(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		if (factory.value() != BEGIN_OBJECT)
		{
			Debug.log.out("JSONParser: began parsing an object, but not on a object begin token");
		}
		try
		{
			factory.beginList(true, ", ");
			factory.annotate(annotation);
			factory.advance();
			while (true)
			{
				eatCharacters(WHITESPACE + LIST_DELIMITER, factory);
				if (factory.value() == END_OBJECT)
				{
					break;
				}
				try
				{
					// Each member is wrapped in its own name-value node holding a Name node and a
					// Value node.
					factory.beginNameValuePair(true);
					eatCharacters(WHITESPACE, factory);
					parseRoot(factory, FieldType.Name);
					// Colons are skipped together with whitespace, so '{"a" 1}' with no colon and
					// '{"a"::1}' both give the name a and the value 1.
					eatCharacters(WHITESPACE + NAME_VALUE_DELIMITER, factory);
					parseRoot(factory, FieldType.Value);
				}
				finally
				{
					// The pair node is closed here even if parsing the name or the value throws.
					factory.endVerifyingProgress(false);
				}
			}
		}
		finally
		{
			factory.endVerifyingProgress(true);
			if (factory.hasRemaining())
			{
				factory.advance();
			}
		}
	}

	/**
	 * A bare token runs until a byte in SPECIAL; in '{a:12,b:true}' the token a stops at ':' and
	 * the token 12 stops at ','.
	 */
	private void parseThingie(RecursiveFieldFactory factory, FieldType annotation) throws ParsingException
	{
		try
		{
			factory.begin(true);
			factory.annotate(annotation);
			while (SPECIAL.indexOf(factory.value()) < 0 && factory.hasRemaining())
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
		// The string ends only at the same kind of quote that opened it, so 'it"s' in single
		// quotes is one string.
		byte begin_quote = factory.value();
		if (QUOTES.indexOf(begin_quote) < 0)
		{
			Debug.log.out("JSONParser: began parsing a quoted string, but not on a quotation mark");
		}
		try
		{
			factory.begin(false, JavascriptEncodingTransform.ENCODE);
			factory.annotate(annotation);
			factory.advance();
			boolean escape = false;
			while (factory.hasRemaining() && (escape || factory.value() != begin_quote))
			{
				// A backslash escapes only the next byte: with two backslashes the second clears
				// the flag, so a following quote still closes the string.
				escape = !escape && factory.value() == ESCAPE;
				factory.advance();
			}
		}
		finally
		{
			// Closed even if scanning fails; the closing quote is stepped over when one is
			// present.
			factory.end(false);
			if (factory.hasRemaining())
			{
				factory.advance();
			}
		}
	}


	public ParserConfiguration getConfiguration()
	{
		return null;  // no settings to configure
	}

	private final char BEGIN_LIST = '[';
	private final char END_LIST = ']';
	private final char BEGIN_OBJECT = '{';
	private final char END_OBJECT = '}';
	private final char LIST_DELIMITER = ',';
	private final char NAME_VALUE_DELIMITER = ':';

	private final char ESCAPE = '\\';

	private final String WHITESPACE = " \t\r\n\f";
	private final String QUOTES = "\"'";
	/**
	 * Bytes at or above 0x80 are negative as Java bytes, so indexOf finds them in none of these
	 * strings and they stay inside a token.
	 */
	private final String SPECIAL = "[]{},: \t\r\n\f\"'";

	// singleton
	public static JSONParser INSTANCE = new JSONParser();
}
