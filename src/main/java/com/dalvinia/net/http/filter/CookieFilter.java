package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * This filter inserts appropriate Cookie values into the HTTP Client Request header.  These values
 * are gathered from previous response messages returned to this user.
 */
public class CookieFilter extends BaseFilter implements Serializable
{
	/**
	 * Map the filter to a HTTP Request message.
	 *
	 * @see com.dalvinia.net.http.filter.HttpFilter#mapFilter(com.dalvinia.net.http.HttpMessage)
	 */
	public FilterTarget mapFilter(HttpMessage message)
	{
		// A request without a Cookie header gets no target, so this filter never adds a Cookie
		// header of its own.
		HeaderSetMap header_map = message.getHeaders().getMap();
		int cookie_i = header_map.findHeaderIndex(HeaderID.COOKIE);
		if (cookie_i == -1)
			return null;
		CookieFilterTarget result = new CookieFilterTarget();
		// The target covers the whole Cookie header, from its start for the header's full length,
		// not just the value.
		result._offset = header_map.getHeaderStartIndex(cookie_i);
		result._length = header_map.getHeaderLength(cookie_i);
		// the prefix starts at the very beginning of header - since if any cookies present it
		// will simply overwrite them
		result._prefix_start = header_map.getHeaderNameIndex(cookie_i);
		// The prefix is the bytes from the header start up to the value. For example, a header
		// starting at 100 with its value at 108 gives a prefix length of 8.
		result._prefix_length = header_map.getHeaderValueIndex(cookie_i) -
										header_map.getHeaderStartIndex(cookie_i);
		// The postfix is anything left after the value to the end of the line
		result._postfix_start = header_map.getHeaderValueIndex(cookie_i) +
										 header_map.getHeaderValueLength(cookie_i);
		// The postfix runs from the end of the value to the end of the header. For example, with
		// the header at 100 and length 40, and the value at 108 and length 30, the postfix starts
		// at 138 and is 2 bytes long.
		result._postfix_length = header_map.getHeaderStartIndex(cookie_i) +
										  header_map.getHeaderLength(cookie_i) - result._postfix_start;
		// attach this filter to the target so we can find out what to do with the match
		result._filter = this;
		return result;
	}


	/**
	 * Resolve this filter for the given message and dataset.
	 *
	 * @see com.dalvinia.net.http.filter.HttpFilter#resolveFilter(com.dalvinia.net.http.HttpMessage, com.dalvinia.net.http.UserState, com.dalvinia.net.http.NetworkContext, com.dalvinia.net.http.filter.FilterMap, com.dalvinia.net.http.filter.FilterDataBuffer, com.dalvinia.net.http.filter.FilterTarget)
	 */
	public byte[] resolveFilter(HttpMessage message,
								UserState user, NetworkContext conn_state,
								FilterMap message_map, FilterDataBuffer result_buffer,
								FilterTarget filter_target)
	{
		ByteArrayBuffer content = new ByteArrayBuffer();
		CookieFilterTarget cookie_filter_target = (CookieFilterTarget) filter_target;
		// We now assume there is an existing User State that should already contain
		// these cookie contents, so rebuild the Request header from this.
		boolean did_write = user.getCookieJar().writeCookieHeader(content,
												   message.getHeaders().peekBytes(),
												   cookie_filter_target._prefix_start,
												   cookie_filter_target._prefix_length,
												   message.getHeaders().getHost(),
												   ((RequestLine) message.getStartLine()).getDeproxifiedUrlString(),
												   isSecure());
		// The postfix is appended only after cookies were written. When the jar writes nothing,
		// the content stays empty and the bytes returned for the whole mapped header range are
		// empty.
		if (did_write && cookie_filter_target._postfix_length > 0) {
			// add the original text at the end of the HTTP Header
			content.addBytes(message.getHeaders().peekBytes(),
							 cookie_filter_target._postfix_start,
							 cookie_filter_target._postfix_length);
		}
		byte[] byte_arr = content.getByteArrayCopy();
		if (_debug_show_filtration)
			Debug.log.out("CookieFilter.resolveFilter() - writing cookies: " +
						  new String(byte_arr));
		return byte_arr;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getDescription()
	 */
	public CharSequence getDescription()
	{
		return TextFactory.getText("CookieFilter.description");
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#isUsing(com.aldelix.param.DataSet)
	 */
	public boolean isUsing(DataSet dataset)
	{
		// Cookie values come from the user's cookie jar, never from a dataset.
		return false;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getPriority()
	 */
	public int getPriority()
	{
		return 50;
	}


	/**
	 * @see com.dalvinia.net.http.filter.HttpFilter#getMessageSegment()
	 */
	public int getMessageSegment()
	{
	 	// Segment 1 is the headers, matching the segment indices FilterMap uses (0 start line, 1
	 	// headers, 2 body).
	 	return 1;
	}


	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		return "CookieFilter";
	}

	/**
	 * @return true if this filter is a secure filter and cookies can only be returned over SSL
	 */
	protected boolean isSecure()
	{
		// This value is passed to writeCookieHeader. A subclass that returns true here runs the
		// same filter in secure mode.
		return false;
	}

	/** Serial ID for serialization */
	static final long serialVersionUID = -1182199025081736582L;
}
