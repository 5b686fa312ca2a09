package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.ParameterSubstitution;
import com.aldelix.trainer.model.ParameterSubstitutionList;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.BaseFilter;
import com.dalvinia.net.http.filter.FilterDataBuffer;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Writes a message in three segments, in order: start line (0), headers (1) and body (2). Each
 * filter target's recorded byte range is replaced by the data its filter resolved. Output may span
 * many writeBytes calls, and the progress fields let each call resume where the last buffer
 * filled.
 */
public class FilterAssembler implements HttpAssembler<HttpMessage> 
{
	@Override
	public void setMessage(HttpMessage message, HttpTransaction txn)
	{
		// Setting the same message again keeps the resolved filter data and write progress. A
		// different message must go through init() before it is written.
		if( _message == message )
			return;
		
		_message = message;
		
		_initialized = false;
	}
	
	@Override
	public HttpMessage getMessage() { return _message; }
	
	public void setFilterMap(FilterMap filter_map)
	{
		_filter_map = filter_map;	
	}
	
	public void setContext(final UserState user, final NetworkContext network)
	{
		_user = user;
		_network = network;
	}

	/**
	 * Must run before writeBytes, after setMessage, setFilterMap and setContext. If a filter
	 * throws OutOfDataError, _initialized stays false.
	 */
	@Override
	public void init() throws OutOfDataError
	{
		// Dispose of old state information
		_total_length = 0; 
		// Clears the copy so countHeldMessages and captureWrittenMessage only see output from this
		// initialization.
		_request_copy.clear();
		
		// Refresh the filter mappings
		resolveFilters();
		
		_message_bytes_written = 0;
		
		_segment_in_progress = 0;
		_segment_offset = 0;
		_filter_in_progress = false;
		_filter_index = 0;
		_filter_offset = 0;
		
		_complete = false;
		
		_initialized = true;
	}
	
	@Override
	public boolean isInitialized()
	{
		return _initialized;
	}
	
	@Override
	public int writeBytes(ByteBuffer buffer)
	{
		// Counts bytes for this buffer only; _message_bytes_written keeps the running total.
		_bytes_written = 0;
		
		// Returns early when the buffer fills. The next call resumes in the same segment at
		// _segment_offset and _filter_index.
		while( _segment_in_progress <= 2 )
		{
			boolean segment_completed = writeSegment( _segment_in_progress, buffer );
			if( !segment_completed )
				return _bytes_written;
			
			// Move to next segment
			_segment_in_progress++;
			if( _segment_in_progress > 2 )
				_complete = true;
			
			// Offsets and filter indices are per segment, so both restart at 0.
			_segment_offset = 0;
			_filter_index = 0;
		}
		
		return _bytes_written;
	}
	
	/**
	 * Alternates recorded bytes up to the next target's offset with that target's filter data,
	 * skipping the target's _length recorded bytes. Returns false when the buffer fills. Example:
	 * a 40-byte segment with one target at offset 10, length 5, resolving to 8 bytes gives bytes
	 * 0-9, then 8 filter bytes, then bytes 15-39, 43 bytes in all.
	 */
	private boolean writeSegment(int segment, ByteBuffer buffer)
	{
		byte[] data = getMessageSegmentData( segment );
		// No body; the segment writes nothing and counts as complete.
		if( data == null )
		{
			// This segment does not exist - move to the next one
			return true;
		}
		
		do
		{
			// Finishes filter data that a previous call only partly wrote.
			if( _filter_in_progress )
			{
				byte[] filter_data = _filter_data_buffer.getData(segment, _filter_index);
				int bytes_to_write = filter_data.length - _filter_offset;
				
				int bytes_written = writeToBuffer( filter_data, _filter_offset, bytes_to_write, buffer );
				_filter_offset += bytes_written;
				
				if( bytes_written < bytes_to_write )
					return false;
				
				// Filter done being written - move to next filter
				_filter_in_progress = false;
				// Steps past the recorded bytes that the filter data replaced.
				_segment_offset += findFilter( segment, _filter_index )._length;
				_filter_index++;
			}
			
			FilterTarget next_filter = findFilter( segment, _filter_index );
			
			int bytes_to_write;
			if( next_filter == null )
				bytes_to_write = getMessageSegmentLength(segment) - _segment_offset;		// No more filters - rest of this segment must be complete
			else
				bytes_to_write = next_filter._offset - _segment_offset;
			
			int bytes_written = writeToBuffer( data, _segment_offset, bytes_to_write, buffer );
			_segment_offset += bytes_written;
			if( bytes_written < bytes_to_write )
				return false;
			
			// Segment completed - move to the next filter
			if( next_filter != null )
			{
				_filter_in_progress = true;
				_filter_offset = 0;
			}
		} while( _segment_offset != getMessageSegmentLength(segment) || _filter_in_progress );
		
		return true;
	}
	
	private byte[] getMessageSegmentData(int segment)
	{
		switch( segment )
		{
		case 0:
			return _message.getStartLine().peekBytes();
		case 1:
			return _message.getHeaders().peekBytes();
		case 2:
		{
			MessageBody body = _message.getBody();
			if( body == null ) return null;
			return body.peekBytes();
		}
		default:
			Debug.log.out("FilterAssembler.getMessageSegmentData() - Illegal segment argument: "+segment );
			return null;
		}
	}
	
	private int getMessageSegmentLength(int segment)
	{
		switch( segment )
		{
		case 0:
			return _message.getStartLine().getLengthWithLineTerminators();
		case 1:
			return _message.getHeaders().getLength();
		case 2:
			// Only reached after getMessageSegmentData returned body data, so the body is present.
			return _message.getBody().getLength();
		default:
			Debug.log.out("FilterAssembler.getMessageSegmentData() - Illegal segment argument: "+segment );
			return 0;
		}
	}
	
	private FilterTarget findFilter(int segment, int index)
	{
		FilterTarget[] targets = _filter_map.getFilterTargets(segment);
		if( targets == null )
			return null;
		
		if( (index+1) > targets.length )
			return null;
		
		return targets[index];
	}
	
	/**
	 * Writes at most length bytes, limited by buffer.remaining(). A result below length means the
	 * buffer is full. Every byte written is also counted and copied.
	 */
	private int writeToBuffer(byte[] data, int offset, int length, ByteBuffer buffer)
	{
		if( length == 0 )
			return 0;
		
		// Write as much data as we can to the output buffer
		int bytes_to_write = length;
		if( buffer.remaining() < bytes_to_write )
			bytes_to_write = buffer.remaining();
		
		buffer.put( data, offset, bytes_to_write );
		
		_bytes_written += bytes_to_write;	// incremental count of bytes for each output buffer
		// The copy holds the filtered output, which captureWrittenMessage reparses.
		_request_copy.addBytes(data, offset, bytes_to_write);
		_message_bytes_written += bytes_to_write;
		
		return bytes_to_write;
	}
	
	/**
	 * Order matters: every segment at priority 10, then at 50, then segment 0 at 70 and segment 1
	 * at 90. Filters can read data stored in _filter_data_buffer by filters resolved earlier. A
	 * target whose segment and priority pair is not listed here gets no data.
	 */
	private void resolveFilters() throws OutOfDataError
	{
		// Starts from the recorded length and adjusts by each target's size change. Example: a
		// 300-byte message where a 5-byte target resolves to 8 bytes gives 303.
		_total_length = _message.getLength();
		
		// Resolve filters in order of priority
		resolveTargets( 0, 10 );
		resolveTargets( 1, 10 );
		resolveTargets( 2, 10 );
		
		resolveTargets( 0, 50 );
		resolveTargets( 1, 50 );
		resolveTargets( 2, 50 );
	
		resolveTargets( 0, 70 );

		resolveTargets( 1, 90 );
	}
	
	private void resolveTargets(int segment, int priority) throws OutOfDataError
	{
		// Resolve each filter where the specified message segment and priority match
		FilterTarget[] targets = _filter_map.getFilterTargets(segment);
		if( targets == null )
			return;
		
		for( int i=0; i < targets.length; i++ )
		{
			if( targets[i]._filter.getMessageSegment() != segment )
				continue;
			if( targets[i]._filter.getPriority() != priority )
				continue;
			
			byte[] filter_data = targets[i]._filter.resolveFilter(_message, _user, _network, _filter_map, _filter_data_buffer, targets[i]);
			
			// Set the data to include in future writes
			_filter_data_buffer.setData(segment, i, filter_data);
			
			// Update the total message length
			_total_length -= targets[i]._length;
			_total_length += filter_data.length;
		}
	}
	
	
	@Override
	public int getTotalBytes()
	{
		return _total_length;
	}
	
	@Override
	public int getBytesWritten()
	{
		return _message_bytes_written;
	}
	
	@Override
	public boolean isComplete()
	{
		return _complete;
	}
	
	@Override
	public int countHeldMessages()
	{
		// Initialization resolves all filters and there will be either 0 or 1 requests
		if( _request_copy.getDataLength() == 0 )
			return 0;
		else
			return 1;
	}
	
	@Override
	public HttpMessage captureWrittenMessage(int message)
	{
		// Initialization resolves all filters and there will be either 0 or 1 requests
		if( _request_copy.getDataLength() == 0 || message != 0 )
			return null;
		
		try
		{
			return HttpRequestFactory.createFromRawBytes(_request_copy);
		}
		catch(ParsingException pe)
		{
			Debug.log.out("FilterAssembler.captureWrittenMessage() - unable to reparse written request", pe);
			return null;
		}
	}
	
	@Override
	public int captureIndexOfBaseMessage()
	{
		// 0 when a request was written, -1 when nothing has been written.
		return countHeldMessages()-1;	// HTTP Request is always the base message
	}
	
	/**
	 * Capture the substitutions that occurred during filter resolution.
	 * For each filter target in the request, creates a ParameterSubstitution
	 * object containing the parameter name, recorded value, and substituted value.
	 * 
	 * @return ParameterSubstitutionList with captured substitutions, or null if no substitutions occurred
	 */
	public com.aldelix.trainer.model.ParameterSubstitutionList captureSubstitutions()
	{
		// Before init the filter data buffer does not hold data for this message.
		if( _filter_map == null || !_initialized )
			return null;
		
		List<ParameterSubstitution> subs = new ArrayList<>();
		
		// Iterate through all segments and capture substitution information
		for( int segment = 0; segment <= 2; segment++ )
		{
			FilterTarget[] targets = _filter_map.getFilterTargets(segment);
			if( targets == null )
				continue;
			
			byte[] segment_data = getMessageSegmentData(segment);
			if( segment_data == null )
				continue;
			
			for( int i = 0; i < targets.length; i++ )
			{
				FilterTarget target = targets[i];
				HttpFilter filter = target._filter;
				
				// Extract the original recorded value from the segment data
				String recorded_value = extractRecordedValue(segment_data, target);
				
				// Extract the substituted value from the filter data buffer
				byte[] substituted_bytes = _filter_data_buffer.getData(segment, i);
				// Decoded with the platform default charset; a missing entry records "".
				String substituted_value = (substituted_bytes != null) ? new String(substituted_bytes) : "";
				
				// Determine source type based on filter class
				String source = determineSourceType(filter);
				
				// Extract dataset and column information if available
				String dataset_name = null;
				String column_name = null;
				ParamID paramId = null;
				// Dataset and column come only from a BaseFilter carrying a ParamID.
				if( filter instanceof com.dalvinia.net.http.filter.BaseFilter )
				{
					com.dalvinia.net.http.filter.BaseFilter baseFilter = 
						(com.dalvinia.net.http.filter.BaseFilter)filter;
					paramId = baseFilter.getParamID();
					if( paramId != null )
					{
						dataset_name = paramId.getDataset();
						column_name = paramId.getField();
					}
				}
				
				// Use variable name if available, otherwise use tag
				String name = filter.getVariableName();
				// Name falls back from variable name to tag to the filter's simple class name, so
				// it is never null or empty.
				if( name == null || name.isEmpty() )
					name = filter.getTag();
				if( name == null || name.isEmpty() )
					name = filter.getClass().getSimpleName();
				
				// Get description if available
				CharSequence desc = filter.getDescription();
				String description = desc != null ? desc.toString() : "";
				
				ParameterSubstitution sub = new ParameterSubstitution(
					name,
					description,
					source,
					recorded_value,
					substituted_value,
					segment,
					dataset_name,
					column_name
				);
				
				subs.add(sub);
			}
		}
		
		// Deduplicate substitutions: keep only one substitution per (name, source, dataset, column, substituted value) combination
		List<ParameterSubstitution> deduplicated = deduplicateSubstitutions(subs);
		
		// No substitutions returns null rather than an empty list.
		return deduplicated.isEmpty() ? null : new com.aldelix.trainer.model.ParameterSubstitutionList(deduplicated);
	}
	
	/**
	 * Deduplicate substitutions by keeping only one substitution per unique combination of:
	 * - parameter name
	 * - source type
	 * - dataset name
	 * - column name
	 * - substituted value
	 * 
	 * @param subs List of substitutions to deduplicate (may be null)
	 * @return Deduplicated list of substitutions, or the original list if it has fewer than two entries
	 */
	private List<ParameterSubstitution> deduplicateSubstitutions(List<ParameterSubstitution> subs)
	{
		// A null or single-entry list is returned as is.
		if( subs == null || subs.size() <= 1 )
			return subs;
		
		// Use a composite key: name|source|dataset|column|substitutedValue
		Set<String> seen = new HashSet<>();
		List<ParameterSubstitution> result = new ArrayList<>();
		
		// Keeps the first occurrence of each key and preserves order. Null dataset, column or
		// value map to "", so null and "" give the same key.
		for( ParameterSubstitution sub : subs )
		{
			// Create a key from the identifying fields
			String key = new StringBuilder()
				.append(sub.getName())
				.append("|")
				.append(sub.getSource())
				.append("|")
				.append(sub.getDatasetName() != null ? sub.getDatasetName() : "")
				.append("|")
				.append(sub.getColumnName() != null ? sub.getColumnName() : "")
				.append("|")
				.append(sub.getSubstitutedValue() != null ? sub.getSubstitutedValue() : "")
				.toString();
			
			// Only add if we haven't seen this combination before
			if( !seen.contains(key) )
			{
				seen.add(key);
				result.add(sub);
			}
		}
		
		return result;
	}
	
	/**
	 * Extract the original recorded value from the segment data at the filter target location.
	 * 
	 * @param segment_data The byte array containing the segment data
	 * @param target The filter target with offset and length information
	 * @return The recorded value as a String, or empty string if extraction fails
	 */
	private String extractRecordedValue(byte[] segment_data, FilterTarget target)
	{
		// A zero-length or negative-offset target records "".
		if( segment_data == null || target._offset < 0 || target._length <= 0 )
			return "";
		
		// A range past the segment end records "" instead of throwing.
		if( target._offset + target._length > segment_data.length )
			return "";
		
		return new String(segment_data, target._offset, target._length);
	}
	
	/**
	 * Determine the source type of a filter based on its class.
	 * 
	 * @param filter The HTTP filter
	 * @return Source type string: "Cookie", "Dataset", "Extractor", or "Variable"
	 */
	private String determineSourceType(HttpFilter filter)
	{
		// Check if it's a BaseFilter with ParamID (Dataset)
		if( filter instanceof com.dalvinia.net.http.filter.BaseFilter )
		{
			com.dalvinia.net.http.filter.BaseFilter baseFilter = 
				(com.dalvinia.net.http.filter.BaseFilter)filter;
			if( baseFilter.getParamID() != null )
				return "Dataset";
		}
		
		// Check tag or class name for Cookie
		String tag = filter.getTag();
		// A ParamID classifies as Dataset before any cookie check. "cookie" is matched in the tag
		// or class name, case-insensitively; "extract" only in the class name.
		if( tag != null && tag.toLowerCase().contains("cookie") )
			return "Cookie";
		
		String className = filter.getClass().getSimpleName().toLowerCase();
		if( className.contains("cookie") )
			return "Cookie";
		
		// Check for Extractor
		if( className.contains("extract") )
			return "Extractor";
		
		// Default to Variable
		return "Variable";
	}
	
	
	private FilterDataBuffer _filter_data_buffer = new FilterDataBuffer();
	
	// Context for filter
	private HttpMessage _message;
	private FilterMap _filter_map;
	private UserState _user;
	private NetworkContext _network;
	
	// Incremental state for total output
	private int _total_length;
	private int _message_bytes_written;
	private int _bytes_written;			// incremental count of bytes for each output buffer
	private boolean _complete = false;
	

	// Incremental state for message output
	private int _segment_in_progress;
	private int _segment_offset;
	private boolean _filter_in_progress;
	private int _filter_index;
	private int _filter_offset;
	
	private boolean _initialized = false;
	
	// Copy of output for capture
	private ByteArrayBuffer _request_copy = new ByteArrayBuffer(2048);
}
