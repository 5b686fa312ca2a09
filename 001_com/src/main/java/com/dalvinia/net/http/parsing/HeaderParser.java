package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * HeaderParser accumulates portions of header data as a large byte array, then
 * produces a HeaderSetMap on parsing a header line, marking up the byte array with
 * type, name, value data.
 */
public class HeaderParser
{
    /**
     * Ready for use without init.
     */
    public HeaderParser()
    {
        reset();
    }
    
    public void reset()
    {
        _map.reset();
        
        _header_buffer.clear();
        _term_detector.reset();
        _extra_byte_read = false;
        _header_complete = false;
        _header_start = -1;
        _name_len = -1;
        _value_start = -1;
    }
    
    /**
     * The caller has already consumed the first byte. Feeding it to the detector keeps the
     * terminator state in step with the buffer.
     */
    public void init( byte first_byte )
    {
        reset();
        _header_buffer.addByte( first_byte );
        _header_start = 0;
        _term_detector.isTerminatorDetected( first_byte );
    }
    
    /**
     * Returns true once the header block ends, leaving any later bytes in incoming_buffer for the
     * caller. Returns false when more data is needed.
     */
    public boolean parseData( ByteBuffer incoming_buffer )
        throws ParsingException
    {
        while ( incoming_buffer.hasRemaining() )
        {
            byte b = incoming_buffer.get();
            
            /**
             * Stream is done with headers when we detect two terminators in a row.
             * Properly enclosed header ends in "\n\n", "\r\n\n", "\n\r\n\r", etc..
             */
            boolean terminated = _term_detector.isTerminatorDetected( b );
            if ( terminated )
            {
                // A line shorter than 3 bytes at a terminator holds no header, only terminator
                // bytes, so the header block ends here.
                if ( _header_start == -1 ||
                     _header_buffer.getDataLength() - _header_start < 3 )
                {
                    // end of header, not complete line
                    if ( _term_detector.isLastByteExtra() )
                        incoming_buffer.position( incoming_buffer.position() - 1 );
                    else
                        _header_buffer.addByte( b );
                    _header_complete = true;
                    return true;
                }
                
                if ( _term_detector.isDoubleTerminated() )
                {
                    if ( !_term_detector.isLastByteExtra() )
                        _header_buffer.addByte( b );
                    else
                        incoming_buffer.position( incoming_buffer.position() - 1 );
                    
                    finishHeader();
                    _header_complete = true;
                    return true;
                }
                
                // An extra byte belongs to the next header line, so it is stored and becomes that
                // line's start.
                boolean last_byte_extra = _term_detector.isLastByteExtra();
                if ( last_byte_extra )
                {
                    finishHeader();
                    // make sure one byte is left so we can detect the next terminator
                    _header_buffer.addByte( b );
                    _header_start = _header_buffer.getDataLength() - 1;
                }
                else
                {
                    _header_buffer.addByte( b );
                    finishHeader();
                    _header_start = -1;
                }
                // Per-line state is cleared so the next line is scanned from scratch.
                _term_detector.reset();
                _name_len = -1;
                _value_start = -1;
            }
            else
            {
                int index = _header_buffer.getDataLength();
                _header_buffer.addByte( b );
                
                // The first byte added after a terminator becomes the head of
                // a new header line.
                if ( _header_start == -1 )
                    _header_start = index;
                else if ( _name_len == -1 )
                {
                    // continue walking until name pointer set
                    if ( b == ':' || ByteUtils.isLinearWhitespace( b ) )
                        _name_len = (short)( index - _header_start );
                }
                else if ( _value_start == -1 )
                {
                    // continue walking until value pointer set
                    if ( b != ':' && !ByteUtils.isLinearWhitespace( b ) )
                        _value_start = index;
                }
            }
        }

        return false;
    }

    
    private void finishHeader()
    {
        byte[] bytes = _header_buffer.peekByteArray();
        
        // determine type
        HeaderID id = determineHeaderID( bytes, _header_start, _name_len );
        
        // add parse
        int index = _header_buffer.getDataLength();
        // Both lengths run to the buffer end, so they include the line terminator bytes. The
        // value's terminator is trimmed below.
        int header_length = index - _header_start;
        // An empty value has no start, so it is recorded as empty at the end of the line.
        if ( _value_start == -1 )
            _value_start = index;
        int value_length = index - _value_start;
        if ( _debug_dump_header_raw )
            Debug.log.out( "Detected end of header - " + new String( bytes, _header_start, header_length ) );
        
        // Trims whitespace off the right of the value.
        for ( ; ByteUtils.isWhitespace( 
                bytes[ _value_start + value_length - 1 ] ) && value_length > 0 ;
                value_length-- );
        
        // Offsets refer to the whole header buffer, not the line.
        _map.addHeader( _header_start, header_length,
                _name_len, _value_start, value_length, id );
        if ( _listener != null )
            _listener.headerParsed( bytes, _header_start, header_length );
        if ( _debug_dump_header )
            Debug.log.out( "Found header: name=" 
                + new String( bytes, _header_start, _name_len ) 
                +  ", value='" 
                + new String( bytes, _value_start, value_length ) + "'" );
    }
    
    public HeaderSetMap peekMap() { return _map; }
    
    /** Retrieve all the header data as a byte array */
    public byte[] peekHeader()
    {
        return _header_buffer.peekByteArray();
    }
    
    /** Retrieve the number of bytes contained in the header buffer */
    public int getHeaderLength()
    {
        return _header_buffer.getDataLength();
    }
    
    /** Returns true if the header has been parsed completely */
    public boolean isHeaderComplete()
    {
        return _header_complete;
    }
    
    public void setParserListener( ParserListener listener )
    {
        _listener = listener;
    }

    /**
     * Case-insensitive match on the name bytes. The first matching ID wins, and CUSTOM is returned
     * when nothing matches.
     */
    public static HeaderID determineHeaderID( byte[] data, int start, int length )
    {
        List header_types = HeaderID.getIDs();
        int number_header_types = header_types.size();
        for ( int i = 0; i < number_header_types; i++ )
        {
            HeaderID id = (HeaderID) header_types.get( i );
            if ( ByteArrayUtils.equalsSubarrayIgnoreCase( data, start, length, id.getBytes() ) )
                return id;
        }
        
        return HeaderID.CUSTOM;
    }    
    
    public static HeaderID determineHeaderID( String header_name )
    {
        // Uses the platform default charset.
        byte[] header_bytes = header_name.getBytes();
        return determineHeaderID( header_bytes, 0, header_bytes.length );
    }
    
    private ByteArrayBuffer _header_buffer = new ByteArrayBuffer( 500 );
    boolean _extra_byte_read;
    byte _extra_byte;
    boolean _header_complete;
    private TerminationDetector _term_detector = new TerminationDetector();
    
    private HeaderSetMap _map = new HeaderSetMap();
    
    private int _header_start;
    private int _name_len;
    private int _value_start;
    
    private ParserListener _listener = null;
    
    /** If true, all header data is dumped out to the console when finished */
    public static boolean _debug_dump_header_raw = DebugProperties.getDebugState( "HeaderParser.dump_raw_header" );
    /** If true, all name/value combinations are displayed to the console */
    public static boolean _debug_dump_header = DebugProperties.getDebugState( "HeaderParser.dump_header" );
}
