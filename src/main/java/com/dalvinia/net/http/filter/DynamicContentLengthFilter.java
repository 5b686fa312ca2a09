package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;

import java.io.Serializable;

/**
 * Adjusts content-length of a message so included body fits into it.
 * Different filters can modify the body to make content longer or shorter
 * than the original length, and this filter allows the Content-Length header to reflect these changes.
 */
public class DynamicContentLengthFilter extends BaseFilter implements Serializable
	{
	public DynamicContentLengthFilter()
		{
		super();
		}



	/**
	 * Returns null when the message has no Content-Length header, so this filter only rewrites an
	 * existing value and never adds one.
	 */
	public FilterTarget mapFilter(HttpMessage message)
		{
		// no Content-Length header means use other methods to mark end-of-message
		HeaderSetMap map = message.getHeaders().getMap();
		int index = map.findHeaderIndex(HeaderID.CONTENT_LENGTH);
		if (index == -1)
			{
			// no way to calculate message boundaries -- this filter is useless
			return null;
			}

		// provide access to content-length header in message
		FilterTarget target = new FilterTarget();
		target._offset = map.getHeaderValueIndex(index);
		target._length = map.getHeaderValueLength(index);
		target._filter = this;

		return target;
		}



	/**
	 * The replacement is the decimal text of the recalculated length.
	 */
	public byte[] resolveFilter(HttpMessage message, UserState user, NetworkContext network, FilterMap map,
			FilterDataBuffer buffer, FilterTarget target) throws OutOfDataError
		{
		// do length calculation
		int length = calculateContentLength(message, map, buffer);

		// convert number into a text
		return Integer.toString(length).getBytes();
		}



	public boolean isUsing(DataSet set)
		{
		return false;
		}



	/**
	 * Starts from the recorded body length and applies the size change of every body target.
	 * Example: a 100-byte body with one 10-byte target resolved to 25 bytes gives 115.
	 */
	private int calculateContentLength(HttpMessage message, FilterMap map, FilterDataBuffer buffer)
		{
		int length = message.getBody() == null ? 0 : message.getBody().getLength();

		// Segment 2 is the body. Every body target needs its resolved bytes in the buffer at the
		// same segment and index before this runs.
		FilterTarget[] targets = map.getFilterTargets(2);
		if (targets != null)
			for (int i = 0; i < targets.length; i++)
				{
				// deduct original length of data
				length -= targets[i]._length;

				// add modified length of data
				length += buffer.getData(2, i).length;
				}

		return length;
		}



	public CharSequence getDescription()
		{
		return TextFactory.getText("DynamicContentLengthFilter.description");
		}



	public int getPriority()
		{
		return 90;
		}



	public int getMessageSegment()
		{
		return 1;
		}



	public String toString()
		{
		return "DynamicContentLengthFilter";
		}



	static final long serialVersionUID = -3543314353285295713L;
	}
