package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.HexValueParser;

import java.nio.ByteBuffer;

/**
 * Parses chunks for an HTTP chunked body. Each time the parseData() method is
 * called, the parser will continue parsing the chunk it's in the process
 * of reading until it either runs out of data or completely reads the chunk,
 * including trailing line terminators.
 *
 * The expected usage is that the application will continue to call this
 * ChunkParser to parse content until <code>isComplete</code> returns true.
 */
public class ChunkParser
{
    // ==========================================================================
    // CONSTRUCTION:
    // ==========================================================================
    /**
     * Construct an empty chunk parser.
     */
    public ChunkParser()
    {
        // Field initializers run before this body, so reset() can already use the termination
        // detector.
        reset();
    }

    // ==========================================================================
    // PUBLIC METHODS:
    // ==========================================================================
    /**
     * Set the content parser to be used to parse content once this ChunkParser
     * determines the size of each chunk.
     *
     * @param parser the parser to receive the chunk data.
     */
    public void setContentParser( ContentParser parser )
    {
        _content_parser = parser;
    }

    /**
     * Get the parser being used to parse chunked body content.
     */
    public ContentParser getContentParser()
    {
        return _content_parser;
    }

    /**
     * Supply a buffer to use to store the current chunk's tokens (size and
     * trailing line terminators). Providing a buffer is NOT necessary; a
     * supplied buffer is not cleared by this parser.
     */
    public void setChunkBuffer( ByteArrayBuffer b )
    {
        // A null buffer makes the parser allocate and clear its own. A supplied buffer keeps every
        // size line and terminator it is given.
        _clear_chunk_buffer = ( b == null );
        _chunk_buffer = b;
    }

    /**
     * Take a peek at the chunk buffer. If one has not been supplied and
     * parsing has not yet started reading a chunk size, null is returned.
     */
    public ByteArrayBuffer peekChunkBuffer()
    {
        return _chunk_buffer;
    }

    /**
     * Reset the parser for the next chunk.
     */
    public void reset()
    {
        // -1 means the size line has not been read; parseData keys on this to resume reading it.
        _chunk_size = -1;
        _chunk_bytes_read = 0;
        _chunk_size_token_start = -1;
        _chunk_complete = false;
        _chunk_terminators_read = 0;
        _term_detector.reset();

        if( _clear_chunk_buffer && _chunk_buffer != null )
        {
            _chunk_buffer.clear();
        }
    }

    /**
     * Parse data from the start of the buffer.
     *
     * @param data the data to read
     * @throws ParsingException if there is a fatal parsing problem
     */
    public void parseData( ByteBuffer data ) throws ParsingException
    {
        // First find the chunk size
        if( _chunk_size == -1 )
        {
            // Data may run out before the line terminator. The size then stays -1 and the next
            // call continues the same token.
            readChunkSize( data );
        }

        // Then pump through the data but NOT over the chunk data
        // boundary. When we read the entire chunk we read the
        // terminating line break bytes.
        if( _chunk_size > 0 )
        {
            // A zero size skips data and terminators; readChunkSize has already marked that chunk
            // complete.
            readChunkData( data );

            // Terminators are read only once all chunk data is consumed. On later calls
            // readChunkData returns at once and terminator reading resumes.
            if( _chunk_bytes_read == _chunk_size )
            {
                readChunkTerminators( data );
            }
        }
    }

    /**
     * Scan the byte buffer for a chunk size.
     */
    private void readChunkSize( ByteBuffer data ) throws ParsingException
    {
        // Don't commit to preserving this storage just yet
        if( _chunk_buffer == null )
        {
            _chunk_buffer = new ByteArrayBuffer( 20 );
        }

        // Set the start of the token once if it wasn't set earlier, since
        // the buffer may be externally managed and already hold data
        if( _chunk_size_token_start == -1 )
        {
            // Recorded once per chunk, so a size split over several calls is still parsed from its
            // first byte.
            _chunk_size_token_start = _chunk_buffer.getDataLength();
        }

        byte b;
        while( data.hasRemaining() )
        {
            b = data.get();

            if( _term_detector.isTerminatorDetected( b) )
            {
                // A byte flagged extra is not part of the terminator and is not stored; it is
                // pushed back below.
                if( !_term_detector.isLastByteExtra() )
                {
                    _chunk_buffer.addByte( b );
                }

                // The count stops at the first character that is not a letter or digit, such as
                // ';' before a chunk extension, or the terminator. So "1a;x=y" gives a count of 2
                // and a size of 0x1a = 26.
                int size;

                // Count the letter and digit characters of the size token
                for( size = 0;
                     Character.isLetterOrDigit( ( char )
                                                    _chunk_buffer
                                                            .getByte( _chunk_size_token_start + size ) );
                     ++size )
                {
                }

                try
                {
                    // Don't want to read past our buffer's end so we MUST
                    // get an array
                    _chunk_size = HexValueParser.parseHexBytes( _chunk_buffer
                                                                        .peekByteArray(),
                                                                _chunk_size_token_start,
                                                                size );

                    // A zero-length chunk ends the chunked body
                    if( _chunk_size == 0 )
                    {
                        _chunk_complete = true;
                    }
                }
                catch( NumberFormatException nfe )
                {
                    // Debugging help won't harm...
                    String builder = _chunk_buffer.toString();

                    ParsingException pe = new ParsingException( "Unable to determine chunk size"
                                                                + " from '"
                                                                + builder
                                                                        .substring( _chunk_size_token_start,
                                                                                    ( _chunk_size_token_start + size ) )
                                                                + "' in: "
                                                                + builder );
                    pe.initCause( nfe );
                    throw pe;
                }

                // Reset the chunk read stats
                _chunk_bytes_read = 0;

                // If the last byte read was not part of the terminator,
                // step back over it so it is read again as data
                if( _term_detector.isLastByteExtra() )
                {
                    // Step back so the extra byte is read again as chunk data.
                    data.position( data.position() - 1 );
                }

                // And clear the buffer, which we're done with as well, we'll
                // start again with the chunk data
                if( _clear_chunk_buffer )
                {
                    _chunk_buffer.clear();
                }

                // Let the content parser know how much raw content to expect
                _content_parser.suggestRawContentSize( _content_parser.getRawContentLength()
                                                       + _chunk_size );

                // We've got the size, we're done
                return;
            }
            else
            {
                // Everything before the terminator is stored, including any chunk extension, which
                // the size count excludes.
                _chunk_buffer.addByte( b );
                // Read the next byte
            }
        }

        // Out of data -- we haven't read the size yet
    }

    /**
     * Scan the byte buffer past the chunk size for data.
     */
    private void readChunkData( ByteBuffer data ) throws ParsingException
    {
        // Number of bytes we expect to read from our chunk
        int to_read = _chunk_size - _chunk_bytes_read;

        // Nothing left to read for this chunk
        if( to_read == 0 )
        {
            return;
        }

        // Save the limit so it can be restored afterwards
        int savedLimit = data.limit();

        // Temporarily limit the buffer so the content parser only sees
        // this chunk's data
        if( data.remaining() > to_read )
        {
            // The limit only shrinks. With 100 bytes remaining and 30 still owed, the content
            // parser sees just those 30.
            data.limit( data.position() + to_read );
        }

        // We always have to keep track of this in case we read the entire
        // chunk
        _chunk_bytes_read += data.remaining();

        // The count is taken before parsing, so every byte up to the limit is treated as read by
        // this chunk.
        _content_parser.parseData( data );

        // Restored so the caller and readChunkTerminators see the bytes after this chunk.
        data.limit( savedLimit );
    }

    /**
     * Reads at most two line terminator bytes after the chunk data. "\r\n" counts as two. A
     * repeated byte, as in "\n\n", or a non-terminator ends the chunk after one or zero
     * terminators and is pushed back. If data runs out, the count is kept and the next call
     * resumes.
     */
    private void readChunkTerminators( ByteBuffer data )
    {
        while( _chunk_terminators_read < 2 )
        {
            if( !data.hasRemaining() )
            {
                return;
            }

            byte b = data.get();

            if( !HttpConstants.isLineTerminator( b ) )
            {
                data.position( data.position() - 1 );

                _chunk_complete = true;

                return;
            }
            else if( _chunk_terminators_read == 1 )
            {
                // A repeat of the first line terminator is taken to belong
                // to the following data rather than to this chunk
                if( b == _first_chunk_terminator )
                {
                    data.position( data.position() - 1 );

                    _chunk_complete = true;

                    return;
                }
            }
            else
            {
                // The first line terminator we read becomes our reference
                // terminator to compare with the second one
                _first_chunk_terminator = b;
            }

            _chunk_terminators_read++;

            // Record the line terminators in the chunk buffer
            _chunk_buffer.addByte( b );

            if( _chunk_terminators_read == 2 )
            {
                _chunk_complete = true;
                return;
            }
        }

        return;
    }

    // ==========================================================================
    // ACCESS METHODS:
    // ==========================================================================
    /**
     * Get the size of this chunk in bytes.
     *
     * @return the size in bytes of this data chunk, or -1 if the parser is
     *         still reading the size of the chunk.
     */
    public int getChunkSize()
    {
        return _chunk_size;
    }

    /**
     * When the ChunkParser reads through the chunk's ending line-break
     * bytes, the chunk is completed.
     *
     * @return true once the parser is finished reading its chunk and its
     *         trailing line terminators, false otherwise.
     */
    public boolean isComplete()
    {
        return _chunk_complete;
    }

    /**
     * If the chunk size is greater than zero and the chunk is complete, the
     * number of chunk data bytes not read is returned, otherwise, -3 is
     * returned.
     */
    public int estimateRemainingBytes()
    {
        // -3 covers both a final zero-size chunk and a chunk that is already complete.
        if( _chunk_size > 0 && !_chunk_complete )
        {
            return _chunk_size - _chunk_bytes_read;
        }

        return -3;
    }

    // ==========================================================================
    // INSTANCE VARIABLES:
    // ==========================================================================
    private TerminationDetector _term_detector = new TerminationDetector();

    /**
     * Must be set before parseData reads a size, since readChunkSize calls it without a null
     * check.
     */
    private ContentParser _content_parser = null;

    // Tracking data
    private int _chunk_size;
    private int _chunk_bytes_read;
    private int _chunk_size_token_start;
    private short _chunk_terminators_read;
    private byte _first_chunk_terminator;
    private boolean _chunk_complete;

    /**
     * Holds the chunk size tokens and trailing line terminators.
     */
    private ByteArrayBuffer _chunk_buffer = null;
    private boolean _clear_chunk_buffer = true;
}
