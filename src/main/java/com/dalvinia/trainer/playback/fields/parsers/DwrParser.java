/*
 * Splits plain-text message bodies into name-value pairs, using the inherited parser with newline
 * and carriage return as pair separators and '=' inside each pair. shouldParse accepts only fields
 * inside a message body that carry headers whose Content-Type base value is text/plain, and then
 * applies the inherited test.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.HeaderTaggedFieldFacade;

/**
 * DWR
 * http://directwebremoting.org/
 */
public class DwrParser extends UserDefinedNvpParser
{
	public DwrParser()
	{
		super(new byte[] {'\n', '\r'}, (byte) '=');
	}
	public FieldFacadeRelativeUID getIdentity()
	{
		return new FieldFacadeRelativeUID("dwr");
	}

	public ParserConfiguration getConfiguration()
	{
		return null;
	}

	public boolean shouldParse(BaseBinaryFieldFacade field)
	{
		if(!field.isDescendentOfType(FieldType.MessageBody))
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
		// The match ignores case, so TEXT/PLAIN is accepted, while other text types such as
		// text/html are not.
		if(!"text/plain".equalsIgnoreCase(attributes.getBaseValue()))
		{
			return false;
		}

		return super.shouldParse(field);
	}

	public String getName()
	{
		return TextFactory.getText("Parser.DWR.name");
	}


	public static final DwrParser INSTANCE = new DwrParser();
}
