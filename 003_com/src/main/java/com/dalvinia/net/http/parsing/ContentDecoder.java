package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.util.ByteArrayBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Utility for decoding message content.
 */
public class ContentDecoder
{
    // ==========================================================================
    // CLASS VARIABLES:
    // ==========================================================================
    private static final BodyParserChunked CHUNKED_BODY_PARSER = new BodyParserChunked();
    /**
     * Shared by all callers; both are only used inside the block synchronized on
     * CHUNKED_BODY_PARSER.
     */
    private static final GZipSizeReader GZIP_SIZE_READER = new GZipSizeReader();

    /**
     * Character used as an ellipsis to indicate that text has been clipped
     * from a string.
     */
    public static final char ELLIPSIS = ( char )0x2026;

    /**
     * Size of the CharBuffer used for intermediate text decoding.
     */
    private static final int DECODING_TRANSFER_SIZE = 2048;

    // ==========================================================================
    // PUBLIC METHODS:
    // ==========================================================================
    /**
     * Decodes an HttpMessage's body bytes and returns a ByteArrayBuffer
     * with the content bytes without any compression and transfer
     * encoding applied, or null if no body parser type applies to the
     * message.
     */
    public static ByteArrayBuffer decode( HttpMessage context )
            throws ParsingException
    {
        // null means no body parser applies, so there is no content to decode.
        Class type = BodyParserFactory.determineParserType( context );

        if( type == null )
        {
            return null;
        }

        ContentParserFactory factory = ContentParserFactory.getFactory();

        ContentParser cb = factory.prepareParserFor( context, true, true );

        MessageBody body = context.getBody();

        // If the parser ended up being a simple save parser, we can
        // get the bytes from this context directly and return
        // the bytes immediately: no parsing required
        if( cb.getClass() == ContentSavingParser.class
            && type != BodyParserChunked.class )
        {
            // A plain saving parser over non-chunked framing means the body bytes already are the
            // content, so the parser goes back unused.
            factory.recycle( cb );

            return new ByteArrayBuffer( body.peekBytes(),
                                        body.getLength() );
        }

        // Create a read-only version of the ByteBuffer beginning at the
        // body's beginning, with limit correctly set to the body length
        ByteBuffer buffer = ByteBuffer.wrap( body.peekBytes(),
                                             0,
                                             body.getLength() )
                .asReadOnlyBuffer();

        cb.suggestRawContentSize( body.getLength() );

        if( type == BodyParserChunked.class )
        {
            // The parser is static and keeps state, so concurrent decodes must not interleave.
            synchronized( CHUNKED_BODY_PARSER )
            {
                try
                {
                    // Read the decompressed size from the GZIP data first
                    // and set it on the parser so it can size its buffer
                    if( cb instanceof GZipContentParser )
                    {
                        try
                        {
                            // The GZIP trailer stores the decompressed size little-endian. This
                            // order stays set after the rewind below.
                            buffer.order( ByteOrder.LITTLE_ENDIAN );
                            CHUNKED_BODY_PARSER.setContentParser( GZIP_SIZE_READER );
                            // One parseData call covers at most one chunk. The size reader is
                            // given that chunk's data and reads its last four bytes.
                            CHUNKED_BODY_PARSER.parseData( buffer );

                            if( !CHUNKED_BODY_PARSER.isComplete() )
                            {
                                throw new ParsingException( "Chunked transaction incomplete" );
                            }

                            // -1 means fewer than four bytes were seen, so the parser keeps its
                            // own sizing.
                            if( GZIP_SIZE_READER._decompressed_size >= 0 )
                            {
                                ( ( GZipContentParser )cb )
                                        .setDecompressedSize( GZIP_SIZE_READER._decompressed_size );
                            }

                            // Reset the parser so it can be used again
                            CHUNKED_BODY_PARSER.reset();
                            // Back to position 0, so the real pass starts at the first chunk size.
                            buffer.rewind();
                        }
                        finally
                        {
                            // Cleared even on failure, so no stale size reaches the next decode.
                            GZIP_SIZE_READER.reset();
                        }
                    }

                    CHUNKED_BODY_PARSER.setContentParser( cb );
                    CHUNKED_BODY_PARSER.parseData( buffer );
                }
                finally
                {
                    // Detach the parser before it is recycled, and reset so the next decode starts
                    // by reading a size.
                    CHUNKED_BODY_PARSER.setContentParser( null );
                    CHUNKED_BODY_PARSER.reset();
                }
            }
        }
        else
        {
            cb.parseData( buffer, true );
        }

        // The content is taken out before the parser is handed back to the factory.
        ByteArrayBuffer real = cb.takeContentBuffer();

        factory.recycle( cb );

        return real;
    }

    /**
     * Given a maximum number of characters to decode, decodes as much or
     * as little content from the message as is required.  An ellipsis
     * character is appended if the text is truncated.
     */
    public static String decodeTextContent( HttpMessage message,
                                            int startByte,
                                            int byteCount,
                                            int maxLength )
    {
        // ORing ints gives a negative value exactly when one of them is negative, e.g. 0 | 10 | -1
        // = -1.
        if( ( startByte | byteCount | maxLength ) < 0 )
        {
            throw new IllegalArgumentException();
        }

        MessageBody body = message.getBody();

        if( body == null )
        {
            return null;
        }

        // If we're getting all the text content, use the text already
        // cached in the body if there is any
        if( startByte == 0
            && byteCount >= body.getLength() )
        {
            String text = body.peekTextContent();

            if( text != null )
            {
                if( !( maxLength < text.length() ) )
                {
                    return text;
                }

                // Keeps maxLength - 1 characters plus the ellipsis. For example, maxLength 5 on
                // "abcdefgh" gives "abcd…", which is 5 characters.
                StringBuilder sb = new StringBuilder( maxLength );
                sb.append( text, 0, maxLength - 1 );
                sb.append( ELLIPSIS );
                return sb.toString();
            }
        }

        final ByteArrayBuffer content = message.getContent();

        if( content == null )
        {
            return null;
        }

        final int capacity = content.getDataLength();

        // The window starts at startByte and spans min(content length - startByte, byteCount)
        // bytes. It must fit in the backing array or wrap throws IndexOutOfBoundsException.
        ByteBuffer in = ByteBuffer.wrap( content.peekByteArray(),
                                         startByte,
                                         Math.min( capacity - startByte, byteCount ) );

        // Decoded character output buffer
        CharBuffer out = null;

        // Create a decoder for the content's text charset
        CharsetDecoder decoder = message.getContentTextCharset().newDecoder()
                .onMalformedInput( CodingErrorAction.REPLACE )
                .onUnmappableCharacter( CodingErrorAction.REPLACE );

        // Guess a reasonable number of bytes to try to decode to achieve
        // the given maximum length
        int bytesToDecode = Math.round( maxLength
                                        / decoder.averageCharsPerByte() );
        // The byte budget is maxLength / averageCharsPerByte, so at 0.5 chars per byte maxLength
        // 100 allows 200 bytes. It is an estimate, and partial text can be longer or shorter than
        // maxLength.
        boolean isPartial = bytesToDecode < in.remaining();

        StringBuilder sb = null;

        if( isPartial )
        {
            // Limit to the largest number of bytes we expect to need for
            // this request's specified maxLength
            in.limit( in.position() + bytesToDecode );

            // Allocate the character buffer with room for the ellipsis
            sb = new StringBuilder( maxLength + 1 );
        }
        else
        {
            sb = new StringBuilder( Math.round( in.remaining()
                                                * decoder.averageCharsPerByte() ) );
        }

        // Holds 2048 characters per pass; fastForward drains it repeatedly on overflow.
        out = CharBuffer.allocate( DECODING_TRANSFER_SIZE );

        // Decode all the bytes available in the input buffer
        fastForward( sb, out, in, decoder );

        out = null;
        in = null;
        decoder = null;

        if( isPartial )
        {
            sb.append( ELLIPSIS );
        }

        String text = sb.toString();
        sb = null;

        // Cache the text in the body if it covers all the text content
        if( startByte == 0 && byteCount >= capacity && !isPartial )
        {
            // Cached only when the whole content was decoded, so clipped text is not cached here.
            body.setTextContent( text );
        }

        return text;
    }

    /**
     * Given streams of source bytes and a workspace to convert them,
     * this method decodes all source bytes available and writes the
     * character output into the optional StringBuilder argument. The number
     * of characters decoded is returned.
     *
     * @param sb the builder to append to, or null to omit decoded text
     */
    public static int fastForward( StringBuilder sb,
                                   CharBuffer out,
                                   ByteBuffer in,
                                   CharsetDecoder decoder )
    {
        // out must be empty and in write mode on entry. Decoding with endOfInput true and then
        // flushing needs a fresh or reset decoder. It is not reset here, so reuse needs a reset by
        // the caller.
        int total = 0;

        CoderResult cr;

        do
        {
            cr = decoder.decode( in, out, true );

            out.flip();

            // Counted whether or not sb is null, so a null builder just measures characters.
            total += out.remaining();

            // Only collect the text if a builder was supplied
            if( sb != null )
            {
                sb.append( out );
            }

            out.clear();
        }
        while( cr.isOverflow() );

        // Flush the residual content
        do
        {
            cr = decoder.flush( out );

            out.flip();

            total += out.remaining();

            // Only collect the text if a builder was supplied
            if( sb != null )
            {
                sb.append( out );
            }

            out.clear();

        }
        while( cr.isOverflow() );

        return total;
    }

    /**
     * Measures the number of bytes the encoder would write for the given
     * char buffer.
     */
    public static int measureBytes( CharBuffer chars,
                                    ByteBuffer out,
                                    CharsetEncoder encoder )
    {
        // Encode the characters and count the bytes produced
        int size = 0;

        CoderResult cr;

        do
        {
            cr = encoder.encode( chars, out, true );

            // Each pass counts the bytes written since the last clear.
            size += out.position();

            out.clear();
        }
        while( cr.isOverflow() );

        // Flush the residual content
        do
        {
            cr = encoder.flush( out );

            size += out.position();

            out.clear();
        }
        while( cr.isOverflow() );

        // Reset so the same encoder can measure again; after a flush it cannot encode until reset.
        encoder.reset();

        return size;
    }

    // INNER CLASSES:
    /**
     * This simple parser reads the last four bytes of the data it is given
     * as an int, which for a GZIP payload is the size of the data when
     * decompressed.
     */
    private static class GZipSizeReader extends ContentDiscardingParser
    {
        // ==========================================================================
        // INSTANCE VARIABLES:
        // ==========================================================================
        int _decompressed_size;

        // ==========================================================================
        // CONSTRUCTION:
        // ==========================================================================
        public GZipSizeReader()
        {
            super();
        }

        // ==========================================================================
        // PUBLIC METHODS:
        // ==========================================================================
        /**
         * Resets the value to -1, which means unknown.
         */
        public void reset()
        {
            super.reset();

            _decompressed_size = -1;
        }

        /**
         * Reads four tail bytes as an int using the buffer's byte order.
         */
        public void parseData( ByteBuffer slice )
        {
            if( slice.remaining() >= 4 )
            {
                // This absolute read leaves the position unchanged, so the discarding parser below
                // still consumes the whole slice. With little-endian order, tail bytes 10 27 00 00
                // (hex) give 10000.
                _decompressed_size = slice.getInt( slice.limit() - 4 );
            }
            else
            {
                _decompressed_size = -1;
            }

            super.parseData( slice );
        }
    }
}
