package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class identify basic sections of an HTTP message.
 */
public enum HttpMessageFilters
	implements HttpMessageFilter
	{
	/**
	 * The content block of the message.
	 */
	CONTENT,

	/**
	 * The complete set of headers.
	 */
	HEADERS,

	/**
	 * The start line, including line separator.
	 */
	START_LINE,

	/**
	 * The entire HTTP message.
	 */
	EVERYTHING,

	/**
	 * Start-line and headers at one time.
	 */
	NOT_CONTENT;

	/**
	 * Return the encoded representation of this filter.  No prefix is required.
	 *
	 * @return the encoded representation of this filter.
	 */
	public String uniqueIdentifier()
		{
		// Uses the enum constant name, such as "NOT_CONTENT". toString is overridden with
		// localized text, which would not be stable as an identifier.
		return super.toString();
		}

	/**
	 * Return the human-friendly representation of this filter.
	 * @return the human-friendly representation of this filter.
	 * @exception UnsupportedOperationException If there is a logic error with this object.
	 */
	public String toString()
		{
		switch( this )
			{
			case CONTENT:
				return TextFactory.getText("Content");
			case START_LINE:
				return TextFactory.getText("Start_Line");
			case HEADERS:
				return TextFactory.getText("Headers");
			case EVERYTHING:
				return TextFactory.getText("Everything");
			case NOT_CONTENT:
				return TextFactory.getText("Start_Line_and_Headers");
			default:
				throw new UnsupportedOperationException("Unreachable code?");
			}
		}

	/**
	 * Return the portion of the current message specified by this object.
	 * @param response An HTTP message.
	 * @return the portion of the current message specified by this object.
	 * @exception UnsupportedOperationException If there is a logic error with this object.
	 */
	public ByteArrayBuffer capture(BaseMessage response)
		{
		switch( this )
			{
			case CONTENT:
				return response.getContent();
			case START_LINE:
				// Includes the line terminator, so the start line and headers concatenate without
				// adding a separator.
				return response.getStartLine().getBytesWithLineTerminators();
			case HEADERS:
				return new ByteArrayBuffer(response.getHeaders().peekBytes(), response.getHeaders().getLength());
			case EVERYTHING:
				// The parts are appended in message order: start line, then headers, then content.
				return capture(response, START_LINE, HEADERS, CONTENT);
			case NOT_CONTENT:
				return capture(response, START_LINE, HEADERS);
			default:
				throw new UnsupportedOperationException("Unreachable code?");
			}
		}

	/**
	 * Return the portion of the current message specified by this object.
	 * @param response An HTTP message.
	 * @return the portion of the current message specified by this object.
	 * @exception UnsupportedOperationException If there is a logic error with this object.
	 */
	public String captureText(BaseMessage response)
		{
		switch( this )
			{
			case CONTENT:
				return response.getTextContent();
			case START_LINE:
				// Converts the same bytes as capture(START_LINE), so the line terminator is
				// included here too.
				return response.getStartLine().getBytesWithLineTerminators().toString();
			case HEADERS:
				return response.getHeaders().toString();
			case EVERYTHING:
				return captureText(response, START_LINE, HEADERS, CONTENT);
			case NOT_CONTENT:
				return captureText(response, START_LINE, HEADERS);
			default:
				throw new UnsupportedOperationException("Unreachable code?");
			}
		}

	/**
	 * Is content required to extractor the information?
	 *
	 * @return <tt>true</tt> if the current filter requires content.
	 */
	public boolean requiresContent()
		{
		// NOT_CONTENT, START_LINE and HEADERS read only the start line and headers, so they do not
		// need the body.
		return this == CONTENT || this == EVERYTHING;
		}

	/**
	 * Factory to create an HTTP header-specific HTTP filter.
	 *
	 * @param id A non-null HTTP header to filter by.
	 * @return A non-null HTTP header extractor for the specified filter.
	 */
	static public HttpMessageFilter headerFilter(HeaderID id)
		{
		return new HttpHeaderMessageFilter(id);
		}

	/**
	 * Return the filters that capture text from the specified response.
	 *
	 * @param response An HTTP response.
	 * @return the filters that capture text from the specified response.
	 */
	static public List<HttpMessageFilter> getAllFilters(HttpResponse response)
		{
		// Keeps only filters whose text capture is non-null. For header filters, that means
		// headers present in this response.
		List<HttpMessageFilter> result = new ArrayList<HttpMessageFilter>();
		for( HttpMessageFilter filter : getAllFilters() )
			if( filter.captureText(response) != null )
				result.add(filter);
		return result;
		}

	/**
	 * Return the filter corresponding to the specified encoded string.
	 * @param property The property to search for.
	 * @return the filter corresponding to the specified encoded string.
	 */
	static public HttpMessageFilter findFilter(String property)
		{
		// Matching ignores case, and the first match wins. The section filters come before the
		// header filters.
		for( HttpMessageFilter result : getAllFilters() )
			if( result.uniqueIdentifier().equalsIgnoreCase(property) )
				return result;
		// An unknown identifier is an error rather than a null result.
		throw new IllegalArgumentException("Can't recognize: "+property);
		}

	/**
	 * Return all known filters: the message sections followed by the header filters.
	 * @return all known filters.
	 */
	static private List<HttpMessageFilter> getAllFilters()
		{
		// A new list on every call, with new header filter instances. Callers compare filters with
		// equals, not by identity.
		List<HttpMessageFilter> result = new ArrayList<HttpMessageFilter>();
		for( HttpMessageFilter filter : HttpMessageFilters.values() )
			result.add(filter);

		// Only the headers listed here can be found by findFilter or offered by
		// getAllFilters(HttpResponse).
		result.add(headerFilter(HeaderID.AGE));
		result.add(headerFilter(HeaderID.ALLOW));
		result.add(headerFilter(HeaderID.CACHE_CONTROL));
		result.add(headerFilter(HeaderID.CONNECTION));
		result.add(headerFilter(HeaderID.CONTENT_DISPOSITION));
		result.add(headerFilter(HeaderID.CONTENT_ENCODING));
		result.add(headerFilter(HeaderID.CONTENT_LANGUAGE));
		result.add(headerFilter(HeaderID.CONTENT_LENGTH));
		result.add(headerFilter(HeaderID.CONTENT_LOCATION));
		result.add(headerFilter(HeaderID.CONTENT_MD5));
		result.add(headerFilter(HeaderID.CONTENT_RANGE));
		result.add(headerFilter(HeaderID.CONTENT_TYPE));
		result.add(headerFilter(HeaderID.DATE));
		result.add(headerFilter(HeaderID.ETAG));
		result.add(headerFilter(HeaderID.EXPECT));
		result.add(headerFilter(HeaderID.KEEP_ALIVE));
		result.add(headerFilter(HeaderID.LAST_MODIFIED));
		result.add(headerFilter(HeaderID.LOCATION));
		result.add(headerFilter(HeaderID.PRAGMA));
		result.add(headerFilter(HeaderID.PROXY_AGENT));
		result.add(headerFilter(HeaderID.PROXY_AUTHENTICATE));
		result.add(headerFilter(HeaderID.PROXY_CONNECTION));
		result.add(headerFilter(HeaderID.RETRY_AFTER));
		result.add(headerFilter(HeaderID.SERVER));
		result.add(headerFilter(HeaderID.SET_COOKIE));
		result.add(headerFilter(HeaderID.TRANSFER_ENCODING));
		result.add(headerFilter(HeaderID.UPGRADE));
		result.add(headerFilter(HeaderID.VARY));
		result.add(headerFilter(HeaderID.VIA));
		result.add(headerFilter(HeaderID.WARNING));
		result.add(headerFilter(HeaderID.WWW_AUTHENTICATE));

		return result;
		}

	/**
	 * Return the concatenated byte capture of the specified filters.
	 *
	 * @param response An HTTP response to filter.
	 * @param filters An optional set of filters to apply.
	 * @return the concatenated byte capture of the specified filters.
	 */
	static public ByteArrayBuffer capture(BaseMessage response, HttpMessageFilter... filters)
		{
		// Null captures are skipped. With no filters, the result is an empty buffer, not null.
		ByteArrayBuffer result = new ByteArrayBuffer();
		for( HttpMessageFilter filter : filters )
			{
			ByteArrayBuffer buffer = filter.capture(response);
			if( buffer != null )
				result.addBytes(buffer.peekByteArray(), 0, buffer.getDataLength());
			}
		return result;
		}

	/**
	 * Return the concatenated text capture of the specified filter.
	 *
	 * @param response An HTTP response to filter.
	 * @param filters An optional set of filters to apply.
	 * @return the concatenated text capture of the specified filters.
	 */
	static public String captureText(BaseMessage response, HttpMessageFilter... filters)
		{
		// Null captures are skipped. With no filters, the result is an empty string, not null.
		StringBuilder result = new StringBuilder();
		for( HttpMessageFilter filter : filters )
			{
			String str = filter.captureText(response);
			if( str != null )
				result.append(str);
			}
		return result.toString();
		}
	}
