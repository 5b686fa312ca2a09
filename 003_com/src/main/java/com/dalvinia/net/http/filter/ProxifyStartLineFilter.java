package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserState;

/** Filter that changes a relative URL to an absolute URL, e.g. "/foo/bar" to "http://www.host.example/foo/bar" */
public class ProxifyStartLineFilter extends BaseFilter
{
	/**
	 * Stateless; everything that varies per request lives in the ProxificationTarget built by
	 * mapFilter.
	 */
	public ProxifyStartLineFilter()
	{
	}
	
	public int getMessageSegment()
	{
		return 0;	// start line
	}
	
	public int getPriority()
	{
		return 70;
	}
	
	public FilterTarget mapFilter(
		HttpMessage message
		)
	{
		// Only request messages are expected here: the cast fails for any other HttpMessage.
		return new ProxifyStartLineFilter.ProxificationTarget(this, (HttpRequest)message);
	}
	
	public byte[] resolveFilter(
		HttpMessage message,
		UserState user_state,
		NetworkContext network_context,
		FilterMap map,
		FilterDataBuffer message_data_buffer,
		FilterTarget target
		) throws OutOfDataError
	{
		// The target must be the ProxificationTarget this filter produced in mapFilter.
		return ((ProxifyStartLineFilter.ProxificationTarget)target).getValue(message, map, message_data_buffer);
	}

	public CharSequence getDescription()
	{
		return TextFactory.getText("ProxifyStartLineFilter.description");
	}
	
	// standard serial
	private static final long serialVersionUID = -986057472204421711L;
	
	static class ProxificationTarget extends FilterTarget
	{
		ProxificationTarget(
			ProxifyStartLineFilter filter,
			HttpRequest request
			)
		{
			_filter = filter;
			// target property initially describes the URL in the start line
			RequestLine req_line = request.getRequestLine();
			_offset = req_line.getUrlStart();
			// Zero length makes this an insertion point at the URL start, so the relative URL is
			// kept and only prefixed.
			_length = 0;
			HeaderSet headers = request.getHeaders();
			// what other processing addresses this property of the message?
			int	header_index = headers.findHeaderByID(HeaderID.HOST);
			// Offset and length of the Host value are kept so init() can find a header-segment
			// target that covers exactly that value.
			_host_header_offset = headers.getHeaderValueStart(header_index);
			_host_header_length = headers.getHeaderValueLength(header_index);
		}
		
		/** Get the 'filtered' value for the <tt>ProxifyStartLineFilter</tt> represented by this 
		FilterTarget. Note that, due to the nuances of targeting a message segment that doesn't
		really exist in the corpus HttpMessage, we treat <tt>message</tt> as the corpus message
		even if a separate filtered message is used in our final assembly.
		*/
		byte[] getValue(
			HttpMessage message,
			FilterMap map,						// filter map for the same HttpMessage
			FilterDataBuffer message_data_buffer
			)
		{
			// Whatever init() settles is reused by every later call on this target.
			init(message, map);
			if (_prefix != null)
				return(_prefix);
			else
			{
				// The Host value is resolved by another filter and may differ per message, so it
				// is read from the buffer on every call.
				return(
					ByteArrayUtils.join(
						PROTOCOL_PREFIX,
						message_data_buffer.getData(1, _deferred_target)	// header data
						)
					);
			}
		}
		
		/**
		 * Synchronized and guarded by _initialized so the lookup runs once even if several callers
		 * share this target.
		 */
		private synchronized void init(
			HttpMessage message,
			FilterMap map
			)
		{
			// - If other processing is isolating the Host header value, then we need to know
			//		which one it is, in order to grab the proper 'resolved' version of the data
			// - If there is no processing that addresses the Host header, grab the value directly
			//		from the corpus
			if (_initialized)
				return;
			FilterTarget[] host_targets = map.getFilterTargets(1);	// header data
			if (host_targets != null)
			{
				for (int i=0; i<host_targets.length; i++)
				{
					FilterTarget test_target = host_targets[i];
					// Only an exact match on offset and length counts; a target covering a wider
					// or narrower span is ignored.
					if (
						test_target._offset == _host_header_offset &&
						test_target._length == _host_header_length
						)
					{
						// *found* - establish the deferred target or prefix
						_deferred_target = i;
						// _prefix stays null if the matched filter is neither constant type, or if
						// getConstant() returns null; getValue() then joins the prefix to the
						// buffer data at index _deferred_target.
						if (test_target._filter instanceof HeaderValueConstantFilter)
						{
							// message data will be transformed - use the transformed version
							_prefix = ByteArrayUtils.join(
								PROTOCOL_PREFIX,
								((HeaderValueConstantFilter)test_target._filter).getValue()
								);
						}
						else if (test_target._filter instanceof com.dalvinia.net.http.filter.HeaderValueFilter)
						{
							// message data will be transformed - use the transformed version,
							//	if it is a "constant" set in this VU
							byte[] transformed_data = 
								((HeaderValueFilter)test_target._filter).getConstant();
							if (transformed_data != null)
								_prefix = ByteArrayUtils.join(
									PROTOCOL_PREFIX,
									transformed_data
									);
						}
						break;
					}
				}
			}
			// No header target matched, so the Host bytes recorded in the corpus are used
			// unchanged.
			if (_prefix == null && _deferred_target == -1)
			{
				// not found - take the Host header value directly from the corpus
				HeaderSet headers = message.getHeaders();
				_prefix = ByteArrayUtils.join(
					PROTOCOL_PREFIX,
					ByteArrayUtils.copy(headers.peekBytes(), _host_header_offset, _host_header_length)
					);
			}
			// remember that we did some of the lazy computations to save re-doing them
			_initialized = true;
		}
		
		private int _deferred_target = -1;
		private byte[] _prefix = null;
		private boolean _initialized = false;
		private final int _host_header_offset;
		private final int _host_header_length;

		// static data
		private static final byte[] PROTOCOL_PREFIX = "http://".getBytes();
	}
}
