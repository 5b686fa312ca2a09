package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

/**
 * Filter that removes the scheme and site name in the HTTP start-line.
 */
public class DeProxyifyStartLineFilter extends DeProxifyFilterBase implements Serializable
	{
	/**
	 * <code>priority</code> is the priority of this filter with respect to all other filters.
	 */
	public DeProxyifyStartLineFilter(int priority)
		{
		super();
		_priority = priority;
		}



	public FilterTarget mapFilter(HttpMessage message)
		{
		FilterTarget target = new FilterTarget();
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
		++start_index;

		// A length of 0 covers both a URL without a scheme and a host with no slash after it;
		// either way no target is produced.
		int length = getProxyAdditionLength(request_line, start_index);
		if (length > 0)
			{
			target._offset = start_index;
			target._length = length;

			return target;
			}

		// nothing to strip
		return null;
		}



	public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map,
			FilterDataBuffer buffer, FilterTarget target)
		{
		// delete scheme and host from start-line
		return EMPTY_DATA;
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
		return 0;
		}



	public CharSequence getDescription()
		{
		return TextFactory.getText("DeProxifyStartLineFilter.description");
		}



	//
	// --------------------------------------------------------------
	//
	private int _priority;

	/**
	 * One shared zero-length array serves every call, since its length of zero is what removes the
	 * targeted span.
	 */
	private static final byte[] EMPTY_DATA = new byte[0];



	static final long serialVersionUID = 3779862523380251181L;
	}
