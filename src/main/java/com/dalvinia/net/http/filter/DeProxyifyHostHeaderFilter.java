/*
 * Makes the Host header agree with the host named in an absolute-URL request line. mapFilter
 * targets the Host header value in the headers segment. Using the DeProxifyFilterBase helpers, it
 * records in a DeProxifyHostHeaderTarget where the host name lies in the start-line. resolveFilter
 * later copies those start-line bytes as the header's new value. A message with no Host header, no
 * space in its start-line, or no URL with both a scheme and a slash gets no target.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

/**
 * Filter that replaces the value of the 'Host' header with the host name
 * found in the URL of the HTTP start-line.
 */
public class DeProxyifyHostHeaderFilter extends DeProxifyFilterBase implements Serializable
	{
	/**
	 * <code>priority</code> is the priority of this filter with respect to all other filters.
	 */
	public DeProxyifyHostHeaderFilter(int priority)
		{
		super();
		_priority = priority;
		}



	public FilterTarget mapFilter(HttpMessage message)
		{
		HeaderSetMap map = message.getHeaders().getMap();
		DeProxifyHostHeaderTarget target = new DeProxifyHostHeaderTarget();
		int header_index = message.getHeaders().findHeaderByID(HeaderID.HOST);
		if (header_index == -1)
			{
			return null;
			}

		// Offset and length cover only the header value, so the header name and separator stay
		// unchanged.
		target._offset = map.getHeaderValueIndex(header_index);
		target._length = map.getHeaderValueLength(header_index);
		target._filter = this;

		RequestLine request_line = ((HttpRequest) message).getRequestLine();
		byte[] start_line = request_line.peekBytes();

		// find the URL of destination
		int start_index = ByteArrayUtils.findChar((byte) 32, start_line, 0, start_line.length - 1);
		if (start_index == -1)
			{
			Debug.log.out("DeProxyifyStartLineFilter.mapFilter() - unable to locate 1st space in start-line");
			return null;
			}
		// The URL begins just past the first space, the one after the method.
		++start_index;

		target._host_start = getProxyHostStart(request_line, start_index);
		target._host_length = getProxyHostLength(request_line, target._host_start);
		// A negative start means the URL has no http or https scheme; a negative length means no
		// slash ends the host.
		if (target._host_start < 0 || target._host_length < 0)
			{
			return null;
			}

		return target;
		}



	public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map,
			FilterDataBuffer buffer, FilterTarget target)
		{
		DeProxifyHostHeaderTarget my_target = (DeProxifyHostHeaderTarget) target;
		// The host bytes are taken from the message's current start-line at the positions that
		// mapFilter recorded.
		return ByteArrayUtils.copy(message.getStartLine().peekBytes(), my_target._host_start, my_target._host_length);
		}



	public boolean isUsing(DataSet set)
		{
		return false;
		}



	public int getPriority()
		{
		return _priority;
		}



	public int getMessageSegment()
		{
		return 1;
		}



	public CharSequence getDescription()
		{
		return TextFactory.getText("DeProxifyHostHeaderFilter.description");
		}



	//
	// --------------------------------------------------------------
	//
	private int _priority;



	static final long serialVersionUID = 3779862523380251181L;
	}
