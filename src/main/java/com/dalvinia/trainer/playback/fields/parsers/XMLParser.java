/*
 * Detects XML in binary field values and parses it into a tree of fields through a
 * RecursiveFieldFactory. A value qualifies when its Content-Type header names an XML type or, for
 * form fields, when it begins with a tag; system property switches control both checks. parse
 * opens a top-level list, requires the first non-whitespace byte to be '<', and then calls
 * parseRoot repeatedly, which dispatches to CDATA, tag or text handling. Tags recurse through
 * parseInterior, so each element's content becomes a nested list that ends at the next closing
 * tag. Each factory begin is paired with an end, disregard or compact in a finally block, so
 * nesting stays balanced when a ParsingException escapes.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.encoding.EntityEncodingTransform;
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

public class XMLParser
	implements BinaryParser
{
	// Character Setup
	//
	private final char BEGIN_TAG = '<';
	private final char END_TAG = '>';
	private final char CLOSE_TAG = '/';
	private final String IRRELEVANT_TAGS = "?!";
	private final char NAME_VALUE_DELIMITER = '=';
	private final String WHITESPACE = " \t\r\n\f";
	private final String QUOTES = "\"'";
	/**
	 * Bytes that stop an unquoted name in parseThingie.
	 */
	private final String SPECIAL = "" + BEGIN_TAG + END_TAG + NAME_VALUE_DELIMITER + QUOTES + WHITESPACE + QUOTES + CLOSE_TAG;
	private final String CDATA = "<![CDATA[";
	private final String END_CDATA = "]]>";
	
	private XMLParser()
	{
		
	}
	
	@Override
	public String getName() 
	{
		return TextFactory.getText("Parser.XML.name");
	}

	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("XML");
	}
	
	/**
	 * True only when XML parsing is enabled, the field carries headers, and the base value of the
	 * Content-Type header matches the XML content-type pattern.
	 */
	public boolean isHeaderTaggedXML(BaseBinaryFieldFacade field)
	{
		if (!SystemProperties.getInstance().getShouldParseXML())
		{
			return false;
		}
		
		if (!(field instanceof HeaderTaggedFieldFacade))
		{
			return false;
		}
		
		HeaderSet headers = ((HeaderTaggedFieldFacade)field).getHeaders();
		if (headers == null)
		{
			return false;
		}
		
		HeaderValueAttributesMap attributes = headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
		if (attributes == null)
		{
			return false;
		}
		
		return attributes.getBaseValue() != null
				&& HttpConstants.CONTENT_TYPES_XML.matcher(attributes.getBaseValue()).matches();
	}
	
	/**
	 * Heuristic for form fields and their direct children: after optional whitespace the value
	 * must open with '<' and then reach '>' before any other '<'. "  <a>" returns true, while
	 * "<a<b>" and "x<a>" return false. It reads with relative get, so it moves the buffer
	 * position.
	 */
	public boolean looksLikeItMightBeXML(BaseBinaryFieldFacade field)
	{
		if (!SystemProperties.getInstance().getShouldParseXMLInFormFields())
		{
			return false;
		}
		
		if (!field.isType(FieldType.FormField) && !(field.getParent() != null && field.getParent().isType(FieldType.FormField)))
		{
			return false;
		}
		
		ByteBuffer value_buffer = field.getField().getValue();		
		int starting_position = value_buffer.position();
		
		// Skip whitespace until we hit an opening bracket
		while (value_buffer.hasRemaining())
		{
			byte the_byte = value_buffer.get();
			if (the_byte == '<') 
			{
				break;
			}
			else if (WHITESPACE.indexOf(the_byte) < 0)
			{
				return false;
			}
		}
		
		// Look for a closing bracket within the first 200 characters
		while (value_buffer.hasRemaining())
		{
			byte the_byte = value_buffer.get();
			if (the_byte == '>')
			{
				return true;
			}
			else if (the_byte == '<')
			{
				return false;
			}
			else if (value_buffer.position() - starting_position > 200)
			{
				return false;
			}
		}
		
		return false;
	}

	@Override
	public boolean shouldParse(BaseBinaryFieldFacade field) 
	{
		if (!isHeaderTaggedXML(field) && !looksLikeItMightBeXML(field))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * CLOSED marks a closing tag and ends the enclosing interior. IRRELEVANT covers text, "<!" and
	 * "<?" tags, and exhausted input. COMPLETE covers elements and CDATA.
	 */
	private static enum TagResult
	{
		CLOSED,
		IRRELEVANT,
		COMPLETE
	}

	@Override
	public ParsedBinaryFieldData parse(BinaryValueFieldData host)
			throws ParsingException 
	{
		RecursiveFieldFactory factory = new RecursiveFieldFactory(host.getValue(), FieldType.XML);
		
		if (!factory.hasRemaining()) { throw new ParsingException("Nothing to parse."); }
		
		try
		{
			// Kind of a hack to start.  By default, the XML doesn't have a top-level node, so we create
			// one of "type" XML
			factory.beginList(true, null);
		
			eatCharacters(WHITESPACE, factory);
			if (factory.value() != BEGIN_TAG)
			{
				throw new ParsingException("XMLParser: Not XML");
			}
			
			// Several top-level nodes, such as a declaration followed by a root element, each
			// become children of the top-level list.
			while (factory.hasRemaining())
			{
				eatCharacters(WHITESPACE, factory);
				parseRoot(factory);
			}
		}
		finally
		{
			// Closes the top-level list even when parsing throws.
			factory.endVerifyingProgress(true);
		}
		
		return factory.result();
	}
	
	private TagResult parseRoot(RecursiveFieldFactory factory)
		throws ParsingException
	{
		if (!factory.hasRemaining())
		{
			return TagResult.IRRELEVANT;
		}
		
		if (factory.match(CDATA))
		{
			return parseCDATA(factory);
		}
		else if (factory.value() == BEGIN_TAG)
		{
			return parseTag(factory);
		}
		else
		{
			parseText(factory);
		}
		
		return TagResult.IRRELEVANT;
	}
	
	/**
	 * Opens a node for every tag. Closing tags and "<!"/"<?" tags only consume input and are
	 * disregarded in the finally block; real elements are kept.
	 */
	private TagResult parseTag(RecursiveFieldFactory factory)
		throws ParsingException
	{
		boolean should_disregard_tag_node = false;
		try
		{
			factory.beginNameValueAttributePair(true);
			
			byte first = factory.advance();
			if (first == CLOSE_TAG)
			{
				should_disregard_tag_node = true;
				parseCloseTag(factory);
				return TagResult.CLOSED;
			}
			else if (IRRELEVANT_TAGS.indexOf(first) >= 0) //<!, <? 
			{
				should_disregard_tag_node = true;
				
				// Assumption: These complete on a single tag
				factory.advance();
				while (factory.hasRemaining() && factory.value() != END_TAG)
				{
					factory.advance();
				}
				
				if (factory.hasRemaining() && factory.value() == END_TAG)
				{
					factory.advance();
				}
				
				return TagResult.IRRELEVANT;
			}
			else
			{
				eatCharacters(WHITESPACE, factory);
				parseThingie(factory, FieldType.Name);
				eatCharacters(WHITESPACE, factory);
				parseAttributeList(factory);
				
				// A '/' after the attributes marks a self-closing tag such as "<br/>", which has
				// no interior, so the bytes up to and including '>' are skipped.
				if (factory.value() == CLOSE_TAG) // Assume we're at the EOF or on a /. Could be a self-closing tag
				{
					while (factory.hasRemaining() && factory.value() != END_TAG)
					{
						factory.advance();
					}
			
					if (factory.hasRemaining() && factory.value() == END_TAG)
					{
						factory.advance();
					}
					
					return TagResult.COMPLETE;
				}
				else
				{
					if (factory.hasRemaining() && factory.value() == END_TAG)
					{
						factory.advance();
					}
					
					// The content runs until parseRoot reports CLOSED, and the closing tag's name
					// is not compared with this element's name.
					parseInterior(factory, FieldType.Value);					
				}
				
				return TagResult.COMPLETE;
			}
		}
		finally
		{
			if (should_disregard_tag_node)
			{
				factory.disregard();
			}
			else
			{
				factory.endVerifyingProgress(false);
			}
		}
	}
	
	private void parseCloseTag(RecursiveFieldFactory factory)
		throws ParsingException
	{
		// Assumption: current character is CLOSE_TAG
		
		// Assume we're at the EOF
		while (factory.hasRemaining() && factory.value() != END_TAG)
		{
			factory.advance();
		}
		
		if (factory.hasRemaining() && factory.value() == END_TAG)
		{
			factory.advance();
		}
	}
	
	/**
	 * Returns before opening a list when the tag has no attributes, so an element without
	 * attributes gets no Attributes child.
	 */
	private void parseAttributeList(RecursiveFieldFactory factory)
		throws ParsingException
	{
		eatCharacters(WHITESPACE, factory);
		if (factory.value() == END_TAG || factory.value() == CLOSE_TAG)
		{
			return;
		}
		
		try
		{
			factory.beginList(true, " ");
			factory.annotate(FieldType.Attributes);
			
			while (factory.hasRemaining() && factory.value() != END_TAG && factory.value() != CLOSE_TAG)
			{
				parseAttribute(factory);
			}
		}
		finally
		{
			factory.endVerifyingProgress(false);
		}
	}
	
	/**
	 * Each attribute needs a quoted value: a name followed directly by '>' or '/' reaches
	 * parseQuotedString on a non-quote byte, which throws. The '=' itself is optional.
	 */
	private void parseAttribute(RecursiveFieldFactory factory)
		throws ParsingException
	{
		eatCharacters(WHITESPACE, factory);			
		
		factory.beginNameValuePair(true);
		parseThingie(factory, FieldType.Name);
		
		eatCharacters(WHITESPACE, factory);
		if (factory.value() == NAME_VALUE_DELIMITER)
		{
			factory.advance();
		}
		eatCharacters(WHITESPACE, factory);
		
		parseQuotedString(factory);
		factory.endVerifyingProgress(false);

		eatCharacters(WHITESPACE, factory);
	}
	
	private void parseInterior(RecursiveFieldFactory factory, FieldType type)
		throws ParsingException
	{
        try
        {
            factory.beginList(true, null);
            factory.annotate(FieldType.Value);
        	
        	while (factory.hasRemaining())
        	{
        		// Text and nested elements are collected as children until a closing tag, or the
        		// end of input, stops the loop.
        		TagResult result = parseRoot(factory);
        		if (result == TagResult.CLOSED)
        		{
        			break;
        		}
        	}
        }
        finally
        {
        	factory.endAndCompact();
        }
	}

	/**
	 * The text field runs up to the next '<' or the end of input and carries the HTML entity
	 * encoding transform.
	 */
	private void parseText(RecursiveFieldFactory factory)
		throws ParsingException
	{
		try
		{
			factory.begin(true, EntityEncodingTransform.HTML_ENCODE);
			
			while (factory.hasRemaining() && factory.value() != BEGIN_TAG)
			{
				factory.advance();
			}
		}
		finally
		{
			factory.end(false);
		}
	}
	
	private void parseThingie(RecursiveFieldFactory factory, FieldType type)
		throws ParsingException
	{
		try
		{
			factory.begin(true);
			factory.annotate(type);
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
	
	/**
	 * The closing quote must match the opening one, so a ' inside a double-quoted value stays in
	 * the value. The finally block steps past the closing quote when input remains.
	 */
	private void parseQuotedString(RecursiveFieldFactory factory)
		throws ParsingException
	{
		byte begin_quote = factory.value();
		if (QUOTES.indexOf(begin_quote) < 0)
		{
			throw new ParsingException("XMLParser: began parsing a quoted string, but not on a quotation mark");
		}

		try
		{
			factory.begin(false, EntityEncodingTransform.HTML_ENCODE);
			factory.advance();
			
			while (factory.hasRemaining() && factory.value() != begin_quote)
			{
				factory.advance();
			}
		}
		finally
		{
			factory.end(false);
			if (factory.hasRemaining())
			{
				factory.advance(); // End on the end quote
			}
		}
	}
	
	/**
	 * Skips the opener's bytes, records the body up to the first "]]>" match, and then in finally
	 * steps over the terminator's bytes, stopping early at the end of input.
	 */
	private TagResult parseCDATA(RecursiveFieldFactory factory)
		throws ParsingException
	{
		// Assumption: This starts with a CDATA.
		for (int i = 0; i < CDATA.length() && factory.hasRemaining(); ++i)
		{
			factory.advance();
		}
		
		try
		{
			factory.begin(true);
			
			while (factory.hasRemaining() && !factory.match(END_CDATA))
			{
				factory.advance();
			}
			return TagResult.COMPLETE;
		}
		finally
		{
			factory.end(false);
			
			for (int i = 0; i < END_CDATA.length() && factory.hasRemaining(); ++i)
			{
				factory.advance();
			}
		}
	}

	/**
	 * Advances while the current byte is one of the characters in s, stopping at the first other
	 * byte or at the end of input.
	 */
	private void eatCharacters(String s, RecursiveFieldFactory factory)
	{
		while (s.indexOf(factory.value()) >= 0 && factory.hasRemaining())
		{
			factory.advance();
		}
	}

	@Override
	public ParserConfiguration getConfiguration() 
	{
		// The XML parser has no user configuration, so callers receive null.
		return null;
	}
	
	/**
	 * The shared instance; the private constructor means no other instance can be created.
	 */
	public static XMLParser INSTANCE = new XMLParser();
}
