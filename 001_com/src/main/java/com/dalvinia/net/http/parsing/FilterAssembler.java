/*
 * Writes an HTTP message into caller-supplied ByteBuffers as three segments in order: the start
 * line, then the headers, then the body. Each filter target's span is replaced by filter data
 * resolved ahead of time. Call setMessage, setFilterMap and setContext first, then init() to
 * resolve filter data and reset the write position, then writeBytes() repeatedly until
 * isComplete(). The position (segment, segment offset, filter index, filter offset) lives in
 * fields, so a write that fills the buffer resumes exactly where it stopped on the next call.
 * Every byte written is also copied so captureWrittenMessage() can reparse what was actually sent.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.FilterDataBuffer;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;

public class FilterAssembler
    implements HttpAssembler<HttpMessage>
{
    public void setMessage( HttpMessage message, HttpTransaction txn )
    {
        // Setting the same message again keeps the current write state instead of forcing another
        // init().
        if ( _message == message )
            return;
        
        _message = message;
        // A new message needs init() before writing, because filter data and offsets belong to the
        // previous message.
        _initialized = false;
    }
    
    public HttpMessage getMessage()
    {
        return _message;
    }
    
    public void setFilterMap( FilterMap filter_map )
    {
        _filter_map = filter_map;
    }
    
    public void setContext( UserState user, NetworkContext network )
    {
        _user = user;
        _network = network;
    }
    
    /**
     * Resets the write state and resolves appropriate filters.
     */
    public void init()
        throws OutOfDataError
    {
        _total_length = 0;
        // The copy is cleared so it holds only bytes written for this message.
        _request_copy.clear();
        // This must run before writing, since writeSegment reads the cached filter data that
        // resolution stores.
        resolveFilters();
        
        _message_bytes_written = 0;
        _segment_in_progress = 0;   // start with first
        _segment_offset = 0;
        _filter_in_progress = false;
        _filter_index = 0;
        _filter_offset = 0;
        _complete = false;

        _initialized = true;
    }
    
    public boolean isInitialized()
    {
        return _initialized;
    }
    
    /**
     * Run through all message segments and write the message data. Apply simple mutation
     * filters when appropriate.
     */
    public int writeBytes( ByteBuffer buffer )
    {
        // This counter is per call, so the return value counts only bytes added to this buffer.
        _bytes_written = 0;
        
        // Segments 0 to 2 are tried in order. Once the counter passes 2 the loop is skipped, so
        // further calls return 0.
        while ( _segment_in_progress <= 2 )
        {
            boolean segment_completed = writeSegment( _segment_in_progress, buffer );
            // The buffer is full, so the state is left as is for the next call to resume.
            if ( segment_completed == false )
                return _bytes_written;
            
            _segment_in_progress++;
            if ( _segment_in_progress > 2 )
                _complete = true;
            
            // setup for next segment
            _segment_offset = 0;    // start at beginning
            _filter_index = 0;      // haven't found any filters yet
        } // while
        
        return _bytes_written;
    }
    
    private boolean writeSegment( int segment, ByteBuffer buffer )
    {
        // A message without a body gives null here, which counts as an already finished segment.
        byte[] data = getMessageSegmentData( segment );
        if ( data == null )
            return true;
            
        for ( ;; )
        {
            if ( _filter_in_progress )
            {
                // Filter data is cached under the same segment and target-array index that
                // findFilter uses, so the two stay paired.
                byte[] filter_data = _filter_data_buffer.getData( segment, _filter_index );
                int bytes_to_write = filter_data.length - _filter_offset;
                int bytes_written = writeToBuffer( filter_data, _filter_offset, bytes_to_write, buffer );
                _filter_offset += bytes_written;
                // The buffer filled partway through the filter data, and _filter_offset records
                // how much was sent.
                if ( bytes_written < bytes_to_write )
                    return false;
                
                _filter_in_progress = false;
                
                // Increment the segment_offset by the number of characters that were
                // replaced by the filter so we can skip past them.
                FilterTarget found_filter = findFilter( segment, _filter_index );
                // The source bytes the filter replaces are skipped, not written. For example, a
                // target at offset 5 with length 3 moves the segment offset from 5 to 8 once its
                // replacement is sent.
                _segment_offset += found_filter._length;
                
                _filter_index++;
            }
            
            // write data between offset and next filter
            FilterTarget next_filter = findFilter( segment, _filter_index );
            int bytes_to_write = 0;
            if ( next_filter == null )
                bytes_to_write = getMessageSegmentLength( segment ) - _segment_offset;
            else
                bytes_to_write = next_filter._offset - _segment_offset;
            // For a 20-byte segment with one target at offset 5, this first writes bytes 0 to 4.
            // After the filter is sent, a later pass writes the 12 bytes from offset 8.
            int bytes_written = writeToBuffer( data, _segment_offset, bytes_to_write, buffer );
            _segment_offset += bytes_written;
            if ( bytes_written < bytes_to_write )
                return false;
            
            // begin processing filter
            if ( next_filter != null )
            {
                _filter_in_progress = true;
                _filter_offset = 0;
            }
            
            // If a target ends exactly at the segment end, the next pass writes zero bytes and
            // then reaches this check.
            if ( _segment_offset == getMessageSegmentLength( segment ) && !_filter_in_progress )
                return true;
        } // for
    }
    
    private byte[] getMessageSegmentData( int segment )
    {
        switch ( segment )
        {
            case 0:
                return _message.getStartLine().peekBytes();
            case 1:
                return _message.getHeaders().peekBytes();
            case 2:
                MessageBody body = _message.getBody();
                if ( body == null )
                    return null;
                return body.peekBytes();
        }
        Debug.log.out( "FilterAssembler.getMessageSegmentData() - Illegal segment argument: " + segment );
        return null;
    }
    
    private int getMessageSegmentLength( int segment )
    {
        switch ( segment )
        {
            case 0:
                return _message.getStartLine().getLengthWithLineTerminators();
            case 1:
                return _message.getHeaders().getLength();
            case 2:
                return _message.getBody().getLength();
        }
        Debug.log.out( "FilterAssembler.getMessageSegmentData() - Illegal segment argument: " + segment );
        return 0;
    }
    
    private FilterTarget findFilter( int segment, int index )
    {
        FilterTarget[] targets = _filter_map.getFilterTargets( segment );
        if ( targets == null )
            return null;
        
        // An index at or past the end of the array means no filters remain in this segment.
        if ( index + 1 > targets.length )
            return null;
        
        return targets[ index ];
    }
    
    private int writeToBuffer( byte[] data, int offset, int length, ByteBuffer buffer )
    {
        // An empty gap writes nothing, so nothing is added to the copy or the counters.
        if ( length == 0 )
            return 0;
        
        // trim bytes to what will fit
        int bytes_to_write = length;
        // The write is cut to the space left, and the caller sees the shortfall through the
        // returned count.
        if ( buffer.remaining() < bytes_to_write )
            bytes_to_write = buffer.remaining();

        // write the data
        buffer.put( data, offset, bytes_to_write );
        _bytes_written += bytes_to_write;
        
        // write copy of request
        _request_copy.addBytes( data, offset, bytes_to_write );

        // Unlike _bytes_written, this total runs from init() across all writeBytes calls.
        _message_bytes_written += bytes_to_write;
        
        return bytes_to_write;
    }
        
    private void resolveFilters()
        throws OutOfDataError
    {
        // The predicted output length starts from the source message length and is adjusted as
        // each filter resolves.
        _total_length = _message.getLength();

        // resolve priority 10 filters in all segments first
        resolveTargets( 0, 10 );
        resolveTargets( 1, 10 );
        resolveTargets( 2, 10 );
        
        // then priority 50 filters in all segments
        resolveTargets( 0, 50 );
        resolveTargets( 1, 50 );
        resolveTargets( 2, 50 );
        
        // resolve other priorities after
        resolveTargets( 0, 70 );
        resolveTargets( 1, 90 );
    }
    
    private void resolveTargets( int segment, int priority )
        throws OutOfDataError
    {
        FilterTarget[] targets = _filter_map.getFilterTargets( segment );
        if ( targets == null )
            return;

        for( int i = 0; i < targets.length; i++ )
        {
            // A target whose filter belongs to another segment is skipped, even when it sits in
            // this segment's array.
            if ( targets[ i ]._filter.getMessageSegment() != segment )
                    continue;
            
            if ( targets[ i ]._filter.getPriority() != priority )
                continue;
            
            byte[] filter_data = targets[ i ]._filter.resolveFilter( 
                    _message, _user, _network, _filter_map, _filter_data_buffer, targets[ i ] );
                    
            // cache the resolved filter data so we can use at assemble time
            _filter_data_buffer.setData( segment, i, filter_data );
            
            // For a 3-byte target replaced by 6 bytes, the total grows by 3. A 20-byte segment
            // then writes 23 bytes.
            _total_length -= targets[ i ]._length;
            _total_length += filter_data.length;
        }
    }
    
    public int getTotalBytes()
    {
        return _total_length;
    }
    
    public int getBytesWritten()
    {
        return _message_bytes_written;
    }
    
    public boolean isComplete()
    {
        return _complete;
    }
    
    /** 
     * Can be used to interrogate the assembler to find out how many written
     * messages it maintains internally. 
     */
    public int countHeldMessages()
    {
        // At most one message is held: the copy of the last written request.
        if ( _request_copy.getDataLength() == 0 )
            return 0;
        else
            return 1;
    }
    
    /** Reparses the written request copy; returns null if none is held or it can't be parsed. */
    public HttpMessage captureWrittenMessage( int message )
    {
        // Only index 0 exists, and only when some bytes have been written since init().
        if ( _request_copy.getDataLength() == 0 || message != 0 )
            return null;
        
        try
        {
            HttpMessage retval = HttpRequestFactory.createFromRawBytes( _request_copy );
            return retval;
        }
        catch ( ParsingException pe )
        {
            Debug.log.out( "FilterAssembler.captureWrittenMessage() - unable to reparse written request", pe );
            return null;
        }
    }
    
    public int captureIndexOfBaseMessage()
    {
        // Gives 0 when a copy is held and -1 when none is.
        return countHeldMessages() - 1;
    }
    
    private HttpMessage _message;
    private FilterMap _filter_map;
    private FilterDataBuffer _filter_data_buffer = new FilterDataBuffer();
    private UserState _user;
    private NetworkContext _network;
    
    /**
     * The predicted output length set during resolution, returned by getTotalBytes().
     */
    private int _total_length;
    private int _message_bytes_written;
    
    private int _bytes_written;
    /**
     * Set only after the body segment finishes. init() clears it.
     */
    private boolean _complete = false;
    
    // write state
    private int _segment_in_progress;
    /**
     * The next source byte to write in the current segment.
     */
    private int _segment_offset;
    /**
     * True while a filter's replacement data is only partly written.
     */
    private boolean _filter_in_progress;
    /**
     * The index into the segment's target array of the next or current filter.
     */
    private int _filter_index;
    /**
     * How many bytes of the current filter's data have been written.
     */
    private int _filter_offset;
    
    private boolean _initialized = false;
    
    // written request - returned from captureWrittenMessage()
    private ByteArrayBuffer _request_copy = new ByteArrayBuffer( 2048 );
}
