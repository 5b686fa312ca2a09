/*
 * Wraps a binary field together with an HTTP header set, so text is decoded with the charset named
 * in the Content-Type header. It can also locate the sibling header list through its component
 * parent.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;

/**
 * <p>A raw field wrapper designed for use with tagged HTTP headers.</p>
 */
public class HeaderTaggedFieldFacade extends BaseBinaryFieldFacade
{
	public HeaderTaggedFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, BinaryValueFieldData field, HeaderSet headers)
	{
		super(parent, relative_uid, name, field);
		_headers = headers;
	}
	
	public HeaderSet getHeaders()
	{
		return _headers;
	}

	/**
	 * Attempts to find the header list among the components of this field's parent.
	 */
	protected ListFieldFacade getHeaderField()
	{
		FieldFacade parent = getParent();
		// Null is returned when the parent is not a component facade or when its "HEADERS"
		// component is not a list facade.
		if (!(parent instanceof ComponentFieldFacade))
			return null;
		FieldFacade headers = (FieldFacade) ((ComponentFieldFacade) parent).getComponents().get("HEADERS");
		if (!(headers instanceof ListFieldFacade))
			return null;
		return (ListFieldFacade) headers;
	}
	
	@Override
	public String getTextCharsetName() {
		// A null header set, a missing Content-Type or a missing charset attribute all fall back
		// to the inherited charset.
		if (_headers != null)
		{
			HeaderValueAttributesMap attributes = _headers.getHeaderValueMap(HeaderID.CONTENT_TYPE);
			if (attributes != null) {
				String name = attributes.getDetailValue("charset");
				if (name != null)
					return name;
			}
		}
		return super.getTextCharsetName();
	}
	
	private final HeaderSet _headers;
}
