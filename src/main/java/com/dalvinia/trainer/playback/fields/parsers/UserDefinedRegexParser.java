/*
 * Parses string values by delegating to a PatternizedAnonymousUsageDetector built from the user's
 * pattern. The constructor passes the pattern through a Properties object under fixed detector
 * keys, and parse forwards the host unchanged. shouldParse always returns false, so this parser
 * applies only when it is chosen explicitly rather than by detection.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

import java.nio.charset.Charset;
import java.util.Properties;
import java.util.UUID;

public class UserDefinedRegexParser
	implements StringParser
{
	private final UserDefinedRegexParserConfiguration _config;
	private final PatternizedAnonymousUsageDetector _paud;
	
	public UserDefinedRegexParser(UserDefinedRegexParserConfiguration config)
	{
		_config = config;
		Properties props = new Properties();
		props.setProperty("detector", "paud");
		props.setProperty("detector.pattern", _config.getPattern());
		// Only the pattern differs between instances; the detector type key stays the same.
		_paud = new PatternizedAnonymousUsageDetector(props);
	}
	
	@Override
	public boolean shouldParse(StringFieldFacade field) 
	{
		return false;
	}

	@Override
	public ParsedStringFieldData parse(StringValueFieldData host)
			throws ParsingException 
	{
		return _paud.parse(host);
	}

	@Override
	public String getName() 
	{
		return TextFactory.getText("Parser.UserDefined.name", _config.getPattern()); //$NON-NLS-1$
	}

	@Override
	public FieldFacadeRelativeUID getIdentity()
	{
		
		// The identity is a name-based UUID of the pattern's UTF-8 bytes, so parsers with equal
		// patterns share it.
		return new FieldFacadeRelativeUID("regex(" + UUID.nameUUIDFromBytes(_config.getPattern().getBytes(Charset.forName("UTF-8"))).toString() + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public ParserConfiguration getConfiguration() 
	{
		// Returns the stored configuration instance itself, while the delimiter-based parsers
		// return new copies.
		return _config;
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	public static final UserDefinedRegexParser EXAMPLE = new UserDefinedRegexParser(UserDefinedRegexParserConfiguration.EXAMPLE);
}
