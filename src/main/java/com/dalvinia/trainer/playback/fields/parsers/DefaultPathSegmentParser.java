/*
 * Configures the inherited name-value pair parser with ';' between pairs and '=' inside each pair.
 * It accepts only fields of type UrlPathSegment, and then applies the inherited test. Its identity
 * and name are fixed, and it has no settings.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;

/**
 * Implements default url path segment parser.  These are
 * of the form "foo;key1=value1;key2=value2;key3" and should be parsed into name-value
 * pairs
 */
public class DefaultPathSegmentParser extends UserDefinedNvpParser
{
	public DefaultPathSegmentParser()
	{
		super((byte) ';', (byte) '=');
	}

	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("default-path-segment");
	}

	public ParserConfiguration getConfiguration()
	{
		return null;
	}

	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		// The type check comes first, so the inherited test runs only on path segments.
		if(!field.isType(FieldType.UrlPathSegment))
		{
			return false;
		}
		return super.shouldParse(field);
	}

	public String getName()
	{
		return TextFactory.getText("Parser.DefaultPathSegment.name");
	}

	public static final DefaultPathSegmentParser INSTANCE = new DefaultPathSegmentParser();
}
