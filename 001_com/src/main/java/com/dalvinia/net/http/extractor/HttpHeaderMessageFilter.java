package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Instances of this class allow extraction from specific HTTP header lines.
 *
 *
 */
public class HttpHeaderMessageFilter
	implements HttpMessageFilter, Serializable
	{
	/**
	 * Create a new HTTP header line filter.
	 *
	 * @param id A non-null HTTP header ID.
	 */
	public HttpHeaderMessageFilter(HeaderID id)
		{
		_id = id;
		}

	public boolean equals(Object o)
		{
		if( o == null )
			return false;
		// Exact class comparison, so a subclass instance never equals a base instance with the
		// same header ID.
		if( o.getClass() != getClass() )
			return false;
		return _id.equals( ((HttpHeaderMessageFilter)o)._id );
		}

	public int hashCode()
		{
		// Mixes in the class hash to match equals, which also compares classes.
		return _id.hashCode() ^ getClass().hashCode();
		}

	/**
	 * Return the encoded representation of this filter.  No prefix is required.
	 *
	 * @return the encoded representation of this filter.
	 */
	public String uniqueIdentifier()
		{
		// For example, a header named Location encodes as "Header(Location)".
		// HttpMessageFilters.findFilter matches this text, ignoring case.
		return new StringBuilder("Header(").append(_id.getName()).append(')').toString();
		}

	/**
	 * Return the human-friendly representation of this filter.
	 *
	 * @return the human-friendly representation of this filter.
	 */
	public String toString()
		{
		return TextFactory.getText("X_Header", new Object[] { _id.getName() });
		}

	/**
	 * Is content required to extractor the information?
	 *
	 * @return <tt>false</tt>.
	 */
	public boolean requiresContent()
		{
		return false;
		}

	/**
	 * Return a specific HTTP header from the message, in this case the header
	 * with the specific HTTP header ID.
	 *
	 * @param response The response to filter
	 * @return the canonical value of the header with the ID of the header filter.
	 */
	public String captureText(BaseMessage response)
		{
		// Returns null when the message has no header with this ID.
		return response.getHeaders().getCanonicalHeaderValueByID(_id);
		}
	public ByteArrayBuffer capture(BaseMessage response)
		{
		String result = captureText(response);
		// A missing header yields null, not an empty buffer. The concatenating capture methods
		// skip such filters.
		if( result == null )
			return null;
		// String.getBytes() with no argument uses the platform default charset.
		byte[] result_bytes = result.getBytes();
		return new ByteArrayBuffer(result_bytes, result_bytes.length);
		}

	/**
	 * ID of the HTTP header that we filter on.
	 */
	private final HeaderID _id;

	private static final long serialVersionUID = -7644726465709009686L;
	}
