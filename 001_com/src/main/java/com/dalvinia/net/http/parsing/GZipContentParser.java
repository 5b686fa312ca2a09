/*
 * Parses a gzip stream (RFC 1952) across any number of buffers, one header field at a time, using
 * a fixed table of processors indexed by _member. Each processor consumes bytes and returns true
 * once its field is done, which advances to the next entry. Partial skips carry over in
 * _skip_bytes, and a partly read extra-field length carries over in _xlen. The table covers the
 * magic bytes, method, flags, fixed fields, optional extra/name/comment/header CRC, the compressed
 * data, and the 8-byte trailer. Any data after the trailer is rejected.
 */
package com.dalvinia.net.http.parsing;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GZipContentParser
    extends ZlibContentParser
{
    @Override
    public void reset()
    {
        super.reset();
        _member = 0;
        _flags = 0;
        _skip_bytes = 0;
        _suggestion_from_trailer = false;
        // A value above 0xFFFF marks the extra-field length's low byte as not yet read.
        _xlen = 64*1024;
    }
    
    @Override
    protected void parseDataContent( ByteBuffer buffer )
        throws ParsingException
    {
        // A skip left unfinished by the last buffer is completed first. Because it was that
        // member's unfinished step, the member advances once the skip is done.
        if ( _skip_bytes > 0 )
            if ( !checkSkip( buffer ) ) return;
            else _member++;
        try {
        while ( buffer.hasRemaining() )
            if ( MEMBER_PROCESSORS[_member].process( this, buffer ) ) _member++;
        }
        catch ( ArrayIndexOutOfBoundsException ae ) {
            // Only indexing past the end of the table means trailing data. An exception raised
            // inside a processor while the index is still valid is rethrown.
            if ( _member < MEMBER_PROCESSORS.length ) throw ae;
            throw new ParsingException(
                    "Unexpected data after end of GZip Input Stream" );
        }
    }
    
    @Override
    public void parseData( ByteBuffer buffer, boolean end_of_body )
        throws ParsingException
    {
        // On the final buffer the last 4 bytes are the trailer's ISIZE, read little-endian at an
        // absolute index without moving the position. The buffer's byte order stays little-endian
        // afterwards.
        if ( end_of_body && buffer.remaining() > 4 )
            setDecompressedSize( buffer.order( ByteOrder.LITTLE_ENDIAN )
                    .getInt( buffer.limit() - 4 ) );
        parseData( buffer );
    }

    @Override
    public void suggestRawContentSize( int sz )
    {
        // A size taken from the trailer takes precedence over later size suggestions.
        if ( !_suggestion_from_trailer ) super.suggestRawContentSize( sz );
    }
    
    void setDecompressedSize( int sz )
    {
        // ISIZE is the uncompressed size modulo 2^32; sizes that do not fit a
        // buffer capacity leave the capacity to the regular size suggestions
        if ( sz < 0 || sz == Integer.MAX_VALUE )
            return;
        // For example, an ISIZE of 1000 suggests a capacity of 1001. Integer.MAX_VALUE is excluded
        // because adding one would overflow.
        _suggested_capacity = sz + 1;
        _suggestion_from_trailer = true;
    }

    boolean checkSkip( ByteBuffer buffer )
    {
        // For example, with 5 bytes left and 8 pending, this skips 5, leaves 3 pending and returns
        // false.
        int skippable = Math.min( buffer.remaining(), _skip_bytes );
        buffer.position( buffer.position() + skippable );
        _skip_bytes -= skippable;
        return _skip_bytes == 0;
    }
    
    private int _member;
    int _skip_bytes;
    int _flags;
    int _xlen;
    private boolean _suggestion_from_trailer;

    // Constants from RFC 1952 and java.util.zip.GZipInputStream
    private static final byte TERMINATOR = 0;
    public final static byte ID1_VAL = 0x1f;
    public final static byte ID2_VAL = (byte)0x8b;
    public final static byte DEFLATE_VAL = 8;
    /**
     * These are bit numbers in the flags byte. OptionalMember turns them into masks.
     */
    private static final int FTEXT=0, FHCRC = 1, FEXTRA = 2, FNAME = 3, FCOMMENT = 4;
    
    private static abstract class MemberProcessor
    {
        public abstract boolean process( GZipContentParser parser, ByteBuffer buffer )
                throws ParsingException;
    }
    
    private static class FixedValueMember extends MemberProcessor
    {
        FixedValueMember( byte value ) { _must_match = value; }
        
        public boolean process( GZipContentParser parser, ByteBuffer buffer )
            throws ParsingException
        {
            byte found = buffer.get();
            if ( found != _must_match )
                throw new ParsingException( "GZip Header not parseable. Expected 0x"
                        + Integer.toHexString( _must_match ) + ", instead found 0x"
                        + Integer.toHexString( found ) );
            return true;
        }
        
        private final byte _must_match;
    }
    
    private static class SkipProcessor extends MemberProcessor
    {
        SkipProcessor( int len ) { _skip_length = len; }

        public boolean process( GZipContentParser parser, ByteBuffer buffer )
            throws ParsingException
        {
            parser._skip_bytes += _skip_length;
            return parser.checkSkip( buffer );
        }
        
        private final int _skip_length;
    }

    private static class OptionalMember extends MemberProcessor
    {
        OptionalMember( int flag_bit, MemberProcessor mp )
        { _flag = 1 << flag_bit; _processor = mp; }

        public boolean process( GZipContentParser parser, ByteBuffer buffer )
            throws ParsingException
        {
            // If the flag is clear, the field is absent and finishes without consuming anything.
            return ( parser._flags & _flag ) == 0 || _processor.process( parser, buffer );
        }
        
        private final int _flag;
        private final MemberProcessor _processor;
    }


    private static final MemberProcessor[] MEMBER_PROCESSORS;
    static
    {
        final MemberProcessor terminated_member = new MemberProcessor()
        {
            public boolean process( GZipContentParser parser, ByteBuffer buffer )
                throws ParsingException
            {
                // Reads up to and including the zero terminator. If the buffer ends first, it
                // returns false and resumes with the next buffer.
                do if ( buffer.get() == TERMINATOR ) return true;
                while ( buffer.hasRemaining() ); return false;
            }
        };
        MEMBER_PROCESSORS = new MemberProcessor[] {
                new FixedValueMember( ID1_VAL ),
                new FixedValueMember( ID2_VAL ),
                new FixedValueMember( DEFLATE_VAL ),
                new MemberProcessor()
                {
                    public boolean process( GZipContentParser parser,
                            ByteBuffer buffer) throws ParsingException
                    { parser._flags = buffer.get(); return true; }
                },
                new SkipProcessor( 6 ),
                new OptionalMember( FEXTRA, new MemberProcessor()
                {
                    public boolean process( GZipContentParser parser,
                            ByteBuffer buffer) throws ParsingException
                    {
                        // Only on the first attempt is the low byte read. If the buffer ends right
                        // after it, the next call reads just the high byte.
                        if ( ( parser._xlen & ~0xFFFF ) > 0 )
                        {
                            parser._xlen = buffer.get() & 0xFF;
                            if ( !buffer.hasRemaining() ) return false;
                        }
                        // For example, bytes 0x10 then 0x01 give an extra-field length of 0x0110,
                        // which is 272 bytes to skip.
                        parser._xlen |= ( buffer.get() & 0xFF ) << 8;
                        parser._skip_bytes += parser._xlen;
                        return parser.checkSkip( buffer );
                    }
                } ),
                new OptionalMember( FNAME, terminated_member ),
                new OptionalMember( FCOMMENT, terminated_member ),
                new OptionalMember( FHCRC, new SkipProcessor( 2 ) ),
                new MemberProcessor()
                {
                    // Compressed data keeps this member active until the inflater reports
                    // finished, then the 8-byte trailer is skipped.
                    public boolean process( GZipContentParser parser,
                            ByteBuffer buffer) throws ParsingException
                    { parser.decompress( buffer ); return parser._inflater.finished(); }
                },
                new SkipProcessor( 8 ) };
    }
}
