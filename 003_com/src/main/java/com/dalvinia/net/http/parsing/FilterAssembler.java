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

/**
 * Used to write out modified HTTP requests and responses with user-defined
 * content.
 */
public class FilterAssembler implements HttpAssembler<HttpMessage>
{
    // ==========================================================================
    // INSTANCE VARIABLES:
    // ==========================================================================
    private FilterDataBuffer _filter_data_buffer = new FilterDataBuffer();

    private HttpMessage _message;
    private FilterMap _filter_map;
    private UserState _user;
    private NetworkContext _network;
    private int _total_length;

    // Tracking data:
    private int _message_bytes_written;
    private int _bytes_written;
    private boolean _complete = false;
    private int _segment_in_progress;
    private int _segment_offset;
    private boolean _filter_in_progress;
    private int _filter_index;
    private int _filter_offset;
    private boolean _initialized = false;

    /**
     * Copy of the message bytes written out, including the filter
     * replacements.
     */
    private ByteArrayBuffer _request_copy = new ByteArrayBuffer( 2048 );

    // ==========================================================================
    // PUBLIC METHODS:
    // ==========================================================================
    /**
     * Assign the message to be assembled (could be an HttpRequest
     * or an HttpResponse) and mark this assembler as not initialized
     * if the message changed.
     */
    public void setMessage( HttpMessage message, HttpTransaction transaction )
    {
        // The same message keeps its progress, so a partly written message resumes; a different
        // one needs init().
        if( _message == message )
        {
            return;
        }

        _message = message;
        _initialized = false;
    }

    /**
     * Get the message currently assigned to this write context.
     */
    public HttpMessage getMessage()
    {
        return _message;
    }

    /**
     * Used to populate the map with captured filter substitutions.
     */
    public void setFilterMap( FilterMap map )
    {
        _filter_map = map;
    }

    /**
     * Assign objects currently in context for this specific write
     * invocation so the Assembler can resolve filtering values
     * that may require this information.
     *
     * @param user the user state container that may be referenced
     *        to provide values for filters.
     * @param network the network context that may be
     *        referenced to provide values for filters.
     */
    public void setContext( UserState user, NetworkContext network )
    {
        _user = user;
        _network = network;
    }

    /**
     * Initialize the current message for output.
     */
    public void init() throws OutOfDataError
    {
        // Will track how long the entire message is and total bytes
        // written
        _total_length = 0;
        // Cleared so the captured copy holds only this message's bytes.
        _request_copy.clear();
        // Resolves every replacement and the total length up front. If it throws, the tracking
        // below is not reset and _initialized is not set here.
        resolveFilters();
        _message_bytes_written = 0;

        // Segment is <startline, headers, body> so we start at 0 with
        // the start line and quit when we finish writing the body
        _segment_in_progress = 0;
        _segment_offset = 0;
        _filter_in_progress = false;
        _filter_index = 0;
        _filter_offset = 0;
        _complete = false;
        _initialized = true;
    }

    /**
     * Returns true if the assembler is currently initialized for
     * the current message.
     */
    public boolean isInitialized()
    {
        return _initialized;
    }

    /**
     * Assemble bytes from the message into the output buffer. The
     * assembler knows when it is finished assembling.
     *
     * @return the number of bytes written. This may be less
     *         than the number remaining in the buffer.
     */
    public int writeBytes( ByteBuffer data )
    {
        // When we start writing bytes we will return a count of how many bytes
        // we expended
        _bytes_written = 0;

        // Starting with writing the start line
        while( _segment_in_progress <= 2 )
        {
            // See writeSegment(), it returns true when it completely writes a segment
            if( writeSegment( _segment_in_progress, data ) )
            {
                // Segments are 0 for the start line, 1 for the headers and 2 for the body.
                _segment_in_progress++;
                _segment_offset = 0;
                // The filter index restarts because targets are kept per segment.
                _filter_index = 0;
                // if there are no more segments, we must be
                // all finished writing
                if( _segment_in_progress > 2 )
                {
                    // After this the loop no longer runs, and later calls return 0.
                    _complete = true;
                }
            }
            // The segment could not be assembled completely so stop assembling
            else
            {
                break;
            }
        }

        // Return the ACTUAL number of bytes written here
        return _bytes_written;
    }

    /**
     * Write as much of a message segment, with its filter replacements, to
     * the output buffer as fits. Progress is kept in instance variables so
     * that writing can resume on the next call.
     *
     * @return true if the assembler wrote the entire segment, false if the
     *         assembler was unable to completely finish writing the segment.
     */
    private boolean writeSegment( int segment, ByteBuffer output )
    {
        // Determine the array we're working with
        byte[] data = getMessageSegmentData( segment );

        // Short-circuit because there's no segment body to write
        if( data == null )
        {
            // A message without body data counts its body segment as written, with no bytes.
            return true;
        }

        int length;

        // Targets must be in ascending _offset order and must not overlap, or the gap length below
        // goes negative. Example: a 20-byte segment with one target at offset 5, length 3 and a
        // 7-byte replacement writes bytes 0-4, then the 7 replacement bytes, then bytes 8-19, for
        // 24 bytes in all.
        do
        {
            // Resumes a replacement that the output buffer could not fully take last time.
            if( _filter_in_progress )
            {
                // Look up a previously-resolved array
                byte[] filter_data = _filter_data_buffer.getData( segment, _filter_index );

                // And be sure to -adjust- the size
                length = filter_data.length - _filter_offset;

                // Write as much as we can
                int bytes_written = writeToBuffer( filter_data, _filter_offset, length, output );

                _filter_offset += bytes_written;

                if( bytes_written < length )
                {
                    return false;
                }

                // The original bytes covered by the target are skipped and never written.
                _filter_in_progress = false;

                // Before going to the next filter (if there is one) we must
                // adjust the segment offset to the next starting point after
                // the area replaced by this filter
                _segment_offset += findFilter( segment,
                                               _filter_index )._length;

                // Increment here and it'll be checked on in the next statement
                _filter_index++;
            }

            FilterTarget target = findFilter( segment,
                                              _filter_index );

            // Past the last target, the rest of the segment is written.
            if( target == null )
            {
                // No more filters for this segment, we should write out all the remaining
                // bytes (though the writeToBuffer method may limit that)
                length = getMessageSegmentLength( segment ) - _segment_offset;
            }
            else
            {
                // Number of bytes before the filter (which may be zero)
                length = target._offset - _segment_offset;
            }

            // Write as much as we can
            int bytes_written = writeToBuffer( data, _segment_offset, length, output );

            _segment_offset += bytes_written;

            // Didn't write the whole buffer?  Get out of here if so
            if( bytes_written < length )
            {
                return false;
            }

            // The replacement is written at the top of the next pass.
            if( target != null )
            {
                // Indicate which filter to schedule
                _filter_in_progress = true;

                // Don't forget to reset this for the next filter
                _filter_offset = 0;
            }
        }
        // A target that reaches the segment end still gets its replacement written, because a
        // pending filter keeps the loop going.
        while( _segment_offset != getMessageSegmentLength( segment )
               || _filter_in_progress );

        return true;
    }

    /**
     * Get the data array for the parse segment specified.
     *
     * @return will return the byte array for the data segment
     *         being requested, or null if the segment is a body
     *         and the current message has no body.
     */
    private byte[] getMessageSegmentData( int segment )
    {
        switch( segment )
        {
            case 0:
                // Arrays may be longer than the segment; only getLength bytes are written.
                return _message.getStartLine().peekBytes();
            case 1:
                return _message.getHeaders().peekBytes();
            case 2:
                MessageBody body = _message.getBody();
                if( body == null )
                {
                    return null;
                }
                return body.peekBytes();
            default:
                Debug.log.out( "FilterAssembler.getMessageSegmentData() - Illegal segment argument: "
                               + segment );
                return null;
        }
    }

    /**
     * Get the length of the data for the parse segment specified.
     */
    private int getMessageSegmentLength( int segment )
    {
        switch( segment )
        {
            case 0:
                return _message.getStartLine().getLength();
            case 1:
                return _message.getHeaders().getLength();
            case 2:
                // Only reached after getMessageSegmentData returned data for the body.
                return _message.getBody().getLength();
            default:
                Debug.log.out( "FilterAssembler.getMessageSegmentData() - Illegal segment argument: "
                               + segment );
                return 0;
        }
    }

    /**
     * Given the <code>segment</code> and current <code>filter_index</code> this
     * will look up the current filter (if one such filter exists) in the filter map.
     */
    private FilterTarget findFilter( int segment, int filter_index )
    {
        FilterTarget[] targets = _filter_map.getFilterTargets( segment );

        if( targets == null )
        {
            return null;
        }

        // Same as filter_index >= targets.length. null means no more targets in this segment.
        if( filter_index + 1 > targets.length )
        {
            return null;
        }

        return targets[filter_index];
    }

    /**
     * Write as much as we can with what we got, limiting if appropriate.
     *
     * @return the number of bytes actually written out.
     */
    private int writeToBuffer( byte[] buffer,
                               int offset,
                               int length,
                               ByteBuffer output )
    {
        if( length == 0 )
        {
            return 0;
        }

        int bytes_written = length;

        // Clip to the free space. Wanting 100 bytes with 40 free writes 40, and the caller resumes
        // 40 bytes later.
        if( output.remaining() < bytes_written )
        {
            bytes_written = output.remaining();
        }

        output.put( buffer,
                    offset,
                    bytes_written );

        _bytes_written += bytes_written;
        // The copy gets exactly the bytes put into the output, so the captured message matches
        // what was sent.
        _request_copy.addBytes( buffer,
                                offset,
                                bytes_written );
        _message_bytes_written += bytes_written;

        return bytes_written;
    }

    /**
     * When an assembler initializes, it determines the values and stores
     * them for later.
     */
    private void resolveFilters() throws OutOfDataError
    {
        // Total length will be -just- our known message length
        _total_length = _message.getLength();

        // Resolve the targets of each segment by priority, lowest first
        resolveTargets( 0, 10 );
        resolveTargets( 1, 10 );
        resolveTargets( 2, 10 );

        // Each priority runs in every listed segment before the next priority starts, so filters
        // at 50 can read priority 10 results from the data buffer. Priority 70 applies only to the
        // start line and 90 only to the headers; no other pairs are resolved.
        resolveTargets( 0, 50 );
        resolveTargets( 1, 50 );
        resolveTargets( 2, 50 );

        resolveTargets( 0, 70 );

        resolveTargets( 1, 90 );
    }

    /**
     * Given the segment and priority level, execute all matching filters and
     * store their outputs as substitution data, adjusting the total length.
     *
     * @param segment the message parse segment to resolve filter targets from.
     * @param priority priority of this class of filter targets to resolve
     * @throws OutOfDataError if a filter resolution throws this error
     */
    private void resolveTargets( int segment, int priority )
            throws OutOfDataError
    {
        FilterTarget[] targets = _filter_map.getFilterTargets( segment );

        if( targets == null )
        {
            return;
        }

        for( int index = 0; index < targets.length; index++ )
        {
            // Only match filters whose segments match the one being resolved
            if( targets[index]._filter.getMessageSegment() != segment )
            {
                continue;
            }
            // Only match filters with the priority being resolved
            if( targets[index]._filter.getPriority() != priority )
            {
                continue;
            }

            byte[] replacement = targets[index]._filter.resolveFilter( _message,
                                                                      _user,
                                                                      _network,
                                                                      _filter_map,
                                                                      _filter_data_buffer,
                                                                      targets[index] );

            // Stored by target index, the same index writeSegment uses to fetch it.
            _filter_data_buffer.setData( segment,
                                         index,
                                         replacement );

            // Adjust the total length for the replacement
            _total_length -= targets[index]._length;
            // The total changes by the size difference, so replacing 3 bytes with 7 adds 4.
            _total_length += replacement.length;
        }
    }

    /**
     * Return the total number of bytes for the message, including
     * lengths for replacements.
     */
    public int getTotalBytes()
    {
        return _total_length;
    }

    /**
     * Return the total number of bytes currently written for this message.
     */
    public int getBytesWritten()
    {
        return _message_bytes_written;
    }

    /**
     * Return true if the message has finished writing.
     */
    public boolean isComplete()
    {
        return _complete;
    }

    /**
     * Return the number of messages held by this assembler.
     */
    public int countHeldMessages()
    {
        // At most one message is held: the bytes written since init().
        if( _request_copy.getDataLength() == 0 )
        {
            return 0;
        }
        return 1;
    }

    /**
     * Capture a copy of the request written to the output buffer after
     * any replacements were accounted for.
     */
    public HttpMessage captureWrittenMessage( int message_index )
    {
        if( _request_copy.getDataLength() == 0 || message_index != 0 )
        {
            return null;
        }

        try
        {
            // The copy is always parsed as a request; a parse failure is logged and null is
            // returned.
            return HttpRequestFactory.createFromRawBytes( _request_copy );
        }
        catch( ParsingException e )
        {
            Debug.log.out( "FilterAssembler.captureWrittenMessage() - unable to reparse written request",
                           e );
        }

        return null;
    }

    /**
     * Return the index of the base message if one is present.
     *
     * @return -1 if no base index is present
     */
    public int captureIndexOfBaseMessage()
    {
        // -1 when nothing has been written, otherwise 0.
        return countHeldMessages() - 1;
    }
}
