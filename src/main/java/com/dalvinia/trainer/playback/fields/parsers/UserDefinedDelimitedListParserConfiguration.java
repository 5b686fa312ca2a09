/*
 * Holds the immutable delimiter string for the delimited-list parser, and construct builds that
 * parser from it. The constructor rejects null or empty delimiters.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;

public final class UserDefinedDelimitedListParserConfiguration
	implements ParserConfiguration
{
	private final String _delimiter;
	
	public UserDefinedDelimitedListParserConfiguration(String delimiter)
	{
		// An empty delimiter would match at every position, and the parser's scan could then never
		// advance past a match.
		if (delimiter == null || delimiter.isEmpty())
		{
			throw new IllegalArgumentException("Delimiter must not be null or empty");
		}
		_delimiter = delimiter;
	}
	
	@Override
	public Parser construct() 
	{
		return new UserDefinedDelimitedListParser(this);
	}

	@Override
	public String getName() 
	{
		return TextFactory.getText("UserDefinedDelimitedListParserConfiguration.name");
	}
	
	public String getDelimiter() { return _delimiter; }
	
	public static final UserDefinedDelimitedListParserConfiguration EXAMPLE = new UserDefinedDelimitedListParserConfiguration("||");
	
	private static final long serialVersionUID = 1L;
}
