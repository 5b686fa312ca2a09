/*
 * Removes one header, chosen by its HeaderID, from a message's header data. mapFilter records the
 * byte span of that header as found in the header set map, and resolveFilter supplies an empty
 * replacement for the span, so the header is dropped when the filtered message is put together.
 * The filter draws on no dataset or user state, so isUsing answers false and its data source is a
 * null source.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/** Filter which strips headers containing a certain ID from outgoing
	messages. <em>implemented without regard for concurrency or thread-safety</em>
*/
public class RemoveHeaderFilter extends BaseFilter implements Serializable
{
	public RemoveHeaderFilter(
		HeaderID id,
		int priority
		)
	{
		_header_id = id;
		_priority = priority;
	}
	
	public FilterTarget mapFilter(
		HttpMessage message
		)
	{
		HeaderSetMap header_set_map = message.getHeaders().getMap();
		int header_index = header_set_map.findHeaderIndex(_header_id);
		// A message without the header gets no target, so the filter simply takes no part in that
		// message.
		if (header_index == -1)
			return(null);
		else
		{
			FilterTarget target = new FilterTarget();
			// The span starts at the header itself, not at its value, so the whole span
			// getHeaderLength reports is replaced, not just the value.
			target._offset = header_set_map.getHeaderStartIndex(header_index);
			target._length = header_set_map.getHeaderLength(header_index);
			target._filter = this;
			return(target);
		}
	}

	/**
	Return an empty byte array for the filtered resolution
	*/
	public byte[] resolveFilter(
			HttpMessage message,
			UserState user_state,
			NetworkContext network_context,
			FilterMap map,
			FilterDataBuffer message_data_buffer,
			FilterTarget target
			)
	{
		// Zero bytes in place of the mapped span delete it from the output rather than blanking
		// it.
		return(ByteArrayUtils.EMPTY_DATA);
	}

	public CharSequence getDescription()
	{
		return(TextFactory.getText("RemoveHeaderFilter.description", _header_id));
	}

	public boolean isUsing(
		DataSet dataset
		)
	{
		return(false);
	}
	
	public int getPriority()
		{ return(_priority); }
	
	public int getMessageSegment()
		{ return(1); }	// header data
	
	public HeaderID getHeaderID()
		{ return(_header_id); }
	
	public DataSource convertToDataSource(
		byte[] filter_sample,
		int sample_offset,
		int sample_length
		)
	{
		// There is no varying value to turn into a data source, because the replacement is always
		// empty.
		return(FixedValueSource.createNullSource());
	}
	
	// private members
	private final HeaderID _header_id;
	private int _priority;
	
	// standard serial
	private static final long serialVersionUID = -6084178254087824694L;
}
