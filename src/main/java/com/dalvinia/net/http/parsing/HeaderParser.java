/*
 * Splits a stream of raw header bytes into single header lines, one byte at a time, copying each
 * kept byte into one growing buffer and recording each header's start offset, name length and
 * value start in a HeaderSetMap that points into that buffer. A TerminationDetector decides where
 * lines end. parseData may be called again with each new buffer and returns true only once the
 * header block ends, leaving any byte past that end unread in the caller's buffer. reset or init
 * must run before the parser is reused for another message.
 */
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

public class HeaderParser 
{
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
		
		// -1 in these three fields means not yet found for the current header.
		_header_start = -1;
		_name_len = -1;
		_value_start = -1;
	}
	
	public void init(byte first_byte)
	{
		reset();
		_header_buffer.addByte(first_byte);
		_header_start = 0;
		// The seed byte is fed to the detector too, so a terminator that spans it and the next
		// incoming bytes is still recognised.
		_term_detector.isTerminatorDetected(first_byte);
	}
	
	public boolean parseData(ByteBuffer incoming_buffer) throws ParsingException
	{
		while(incoming_buffer.hasRemaining())
		{
			final byte b = incoming_buffer.get();
			final boolean terminated = _term_detector.isTerminatorDetected( b );
			
			if( terminated )
			{
				// A terminator with no header started, or fewer than three bytes since the header
				// start, is taken as the empty line that ends the whole block rather than the end
				// of one header.
				if( _header_start == -1 || _header_buffer.getDataLength() - _header_start < 3 )
				{
					if( _term_detector.isLastByteExtra() )
					{
						// Last byte is not part of the headers - push it back
						incoming_buffer.position( incoming_buffer.position() - 1 );
					}
					else
					{
						// Empty header found - add the terminator byte
						_header_buffer.addByte(b);
					}
				
					_header_complete = true;
					return true;
				}
				
				if( _term_detector.isDoubleTerminated() )
				{
					// Header complete

					if( !_term_detector.isLastByteExtra() )
						_header_buffer.addByte(b);
					else
					{
						// Last byte is not part of the headers - push it back
						incoming_buffer.position( incoming_buffer.position() - 1 );
					}
					
					// Finish header and return
					finishHeader();
					_header_complete = true;
					return true;
				}
				else
				{
					// When the detector marks the last byte as extra, that byte already belongs to
					// the next header, so it becomes that header's first byte instead of being
					// pushed back.
					boolean last_byte_extra = _term_detector.isLastByteExtra();
					if( last_byte_extra )
					{
						// Finish the header and start a new one
						finishHeader();
						
						// Add the character that is first in the next header
						_header_buffer.addByte(b);
						
						_header_start = _header_buffer.getDataLength() - 1;
					}
					else
					{
						// Finish the header and start a new one
						_header_buffer.addByte(b);
						finishHeader();
						
						// Otherwise the next header starts at the next non-terminator byte, set by
						// the -1 check below.
						_header_start = -1;
					}
				
					// The detector and the name and value markers are cleared for each header,
					// while the buffer and map keep growing across headers.
					_term_detector.reset();
					
					_name_len = -1;
					_value_start = -1;
				}

				continue;
			}

			int index = _header_buffer.getDataLength();
			_header_buffer.addByte(b);
			
			if( _header_start == -1 )
			{
				_header_start = index;
				continue;
			}
			
			if( _name_len == -1 )
			{
				//  Search for end of name
				if( b == ':' || ByteUtils.isLinearWhitespace(b) )
				{
					// For "Host: a" the header starts at 0 and ':' is at index 4, giving a name
					// length of 4; because the start byte skips this check, a name is at least one
					// byte long.
					_name_len = (short)(index - _header_start);
				}
			}
			else if( _value_start == -1 )
			{
				// Colons and linear whitespace after the name are skipped, so for "Host: a" the
				// value starts at index 6.
				if( b != ':' && ByteUtils.isLinearWhitespace(b) == false )
				{
					_value_start = index;
				}
			}
		}
		
		return false;
	}
	
	private void finishHeader()
	{
		// Index header bytes in set
		byte[] bytes = _header_buffer.peekByteArray();
		
		// Unknown names map to CUSTOM.
		HeaderID id = determineHeaderID( bytes, _header_start, _name_len );
		
		int index = _header_buffer.getDataLength();
		
		// Lengths run to the current end of the buffer, so the header length includes any
		// terminator bytes already added; a header with no value gets a zero-length value at that
		// end.
		int header_length = index - _header_start;
		if( _value_start == -1 )
			_value_start = index;
		int value_length = index - _value_start;
		
		if( _debug_dump_header_raw )
			Debug.log.out( "Detected end of header - "+new String( bytes, _header_start, header_length ) );
	
		// Trailing whitespace, such as stored terminator bytes, is trimmed from the value length
		// only, not from the header length.
		while( ByteUtils.isWhitespace( bytes[ _value_start + value_length - 1 ] ) && value_length > 0 )
		{
			value_length--;
		}
		_map.addHeader( _header_start, header_length, _name_len, _value_start, value_length, id );
		
		if( _listener != null )
			_listener.headerParsed(bytes, _header_start, header_length);
		
		if( _debug_dump_header )
		{
			Debug.log.out("Found header: name="+new String( bytes, _header_start, _name_len )+", "+
									 "value='"+new String( bytes, _value_start, value_length )+"'");
		}
	}
	
	/**
	 * The map is the parser's own instance, so reset and later parsing change what callers holding
	 * it see.
	 */
	public HeaderSetMap peekMap()
	{
		return _map;
	}
	
	public byte[] peekHeader()
	{
		return _header_buffer.peekByteArray();
	}
	
	public int getHeaderLength()
	{
		return _header_buffer.getDataLength();
	}
	
	public boolean isHeaderComplete() 
	{
		return _header_complete;
	}
	
	public void setParserListener(ParserListener listener)
	{
		_listener = listener;
	}
	
	/**
	 * Linear scan in list order; the first ID whose bytes equal the name, ignoring case, wins.
	 */
	public static HeaderID determineHeaderID( final byte[] data, int start, int length )
	{
		List header_types = HeaderID.getIDs();
		int number_header_types = header_types.size();
		
		for( int i=0; i < number_header_types; i++ )
		{
			HeaderID id = (HeaderID)header_types.get( i );
			
			if( ByteArrayUtils.equalsSubarrayIgnoreCase( data, start, length, id.getBytes() ) )
				return id;
		}
		
		return HeaderID.CUSTOM;
	}
	
	public static HeaderID determineHeaderID(String header_name)
	{
		// String.getBytes uses the platform default charset.
		byte[] header_bytes = header_name.getBytes();
		return determineHeaderID( header_bytes, 0, header_bytes.length );
	}
	
	private ByteArrayBuffer _header_buffer = new ByteArrayBuffer( 500 );

	// Header status
    boolean _extra_byte_read;
    byte _extra_byte;
    boolean _header_complete;
    
    // Binary level searching state
    private TerminationDetector _term_detector = new TerminationDetector();

    // Header pointers
    private HeaderSetMap _map = new HeaderSetMap();		// contains the actual headers
    private int _header_start;
    private int _name_len;
    private int _value_start;
    
    // notifier when each header is parsed
    private ParserListener _listener = null;
    
    
    // Provides debug display of raw header bytes
    public static boolean _debug_dump_header_raw = DebugProperties.getDebugState("HeaderParser.dump_raw_header");
    
    // Provides debug display of headers as they are parsed
    public static boolean _debug_dump_header = DebugProperties.getDebugState("HeaderParser.dump_header");
}
