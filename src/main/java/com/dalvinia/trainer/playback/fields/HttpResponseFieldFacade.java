/*
 * A response facade that, besides the inherited raw body, offers a body facade over the message's
 * decoded content.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

public class HttpResponseFieldFacade
extends HttpMessageFieldFacade
{
	public HttpResponseFieldFacade(HttpMessage message)
	{
		super(message);
	}
	
	public HttpResponseFieldFacade(HttpMessage message, ParserRegistry registry)
	{
		super(message, registry);
	}

	public BodyFacade getContentPseudoField()
	{
		// This yields the decoded content, or null when the message has no content; this method
		// then returns null as well.
		BinaryValueFieldData field = _field.getContentPseudoField();
		
		BodyFacade body = null;
		if (field != null)
		{
			body = new BodyFacade(this, TextFactory.getText("Response_Content"), field, _message.getHeaders());
		}
		
		return body;
	}
}
