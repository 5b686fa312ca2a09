/*
 * Escapes bytes with JavaScript string escapes, or undoes such escapes, as a transform over
 * ByteBuffers. Two kinds, exposed as ENCODE and DECODE, share this code and differ only in the
 * flag passed to the constructor, and the invert method of each returns the other. Encoding runs
 * byte by byte through encodeTo into a growing buffer, and the Encode kind can also compute the
 * output length without writing anything. Decoding is handed to JavascriptDecoder.transform, which
 * also accepts escapes that this encoder never writes.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.StreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class JavascriptEncodingTransform implements Transform, InvertableTransform, Serializable
{
    /**
     * Private, so only the nested Encode and Decode classes can extend it; the flag chooses the
     * direction in every method below.
     */
    private JavascriptEncodingTransform( boolean should_encode )
    {
        _should_encode = should_encode;
    }




    public static final JavascriptEncodingTransform ENCODE = new Encode();
    public static final JavascriptEncodingTransform DECODE = new Decode();

    private final boolean _should_encode;

    /**
     * Inverts this transformation. If this transformation escapes characters
     * for javascript, the inverted transformation decodes the escape
     * sequences.
     *
     * @return Returns a transformation that reverses the effects of this
     *         transformation.
     **/
    public Transform invert()
    {
        return (_should_encode) ? (Transform)DECODE : (Transform)ENCODE;
    }


    /**
     * Transforms an array of {@link ByteBuffer}s as specified by the receiver.
     *
     * @return Returns a <code>ByteBuffer</code> that represents the
     *         transformed data.
     **/
    public ByteBuffer transform( ByteBuffer[] original_buffers )
        throws TransformationException
    {
        return (_should_encode) ? encode(original_buffers) : decode(original_buffers);
    }


    /**
     * Transforms a single {@link ByteBuffer} as specified by the receiver.
     *
     * @return Returns a <code>ByteBuffer</code> that represents the
     *         transformed data.
     **/
    public ByteBuffer transform( ByteBuffer buffer ) throws TransformationException
    {
        // A single buffer is wrapped so that encoding shares the array path.
        return (_should_encode) ? encode(new ByteBuffer[]{buffer}) :
            decode(buffer);
    }


    public String getName()
    {
        // The name is built by filling the localized X_Encoder or X_Decoder text with the
        // localized word Javascript.
        return (_should_encode) ? TextFactory.getText("X_Encoder", TextFactory.getText("Javascript")) :
            TextFactory.getText("X_Decoder", TextFactory.getText("Javascript"));
    }


    /**
     * Decodes javascript-encoded text.
     **/
    public static ByteBuffer decode( ByteBuffer[] buffer )
    {
        // Uses JavascriptDecoder's shared instance, which reads every buffer to its limit.
        return JavascriptDecoder.transform(buffer);
    }


    public static ByteBuffer decode( ByteBuffer buffer )
    {
        return JavascriptDecoder.transform(new ByteBuffer[]{buffer});
    }


    public static ByteBuffer encode( ByteBuffer[] buffers )
    {
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        for (ByteBuffer part : buffers)
            encodeTo(part, buffer);
        // The returned buffer starts at 0 and ends at the number of bytes written.
        return ByteBuffer.wrap(buffer.peekByteArray(), 0, buffer.getDataLength());
    }


    /**
     * Writes a two-byte escape for backslash, double quote, CR, FF, tab, LF and backspace, and
     * copies every other byte unchanged, including the single quote and other control bytes. It
     * works byte by byte, so no byte of a UTF-8 multi-byte sequence is ever escaped. Reads src to
     * its limit. Example: a, quote, b becomes a, backslash, quote, b.
     */
    public static void encodeTo( ByteBuffer src, ByteArrayBuffer dest )
    {
        while (src.hasRemaining())
        {
            byte c = src.get();
            switch (c)
            {
                case '\\':
                    dest.addByte(BACKSLASH);
                    dest.addByte(BACKSLASH);
                    break;
                case '"':
                    dest.addByte(BACKSLASH);
                    dest.addByte(QUOTE);
                    break;
                case '\r':
                    dest.addByte(BACKSLASH);
                    dest.addByte(R);
                    break;
                case '\f':
                    dest.addByte(BACKSLASH);
                    dest.addByte(F);
                    break;
                case '\t':
                    dest.addByte(BACKSLASH);
                    dest.addByte(T);
                    break;
                case '\n':
                    dest.addByte(BACKSLASH);
                    dest.addByte(N);
                    break;
                case '\b':
                    dest.addByte(BACKSLASH);
                    dest.addByte(B);
                    break;
                default:
                    dest.addByte(c);
            }
        }
    }

    private static final long serialVersionUID = -7183575360879793737L;


    private static final byte R = 'r';
    private static final byte N = 'n';
    private static final byte F = 'f';
    private static final byte T = 't';
    private static final byte B = 'b';
    /**
     * Byte values of the backslash and the double quote.
     */
    private static final byte BACKSLASH = 92;
    private static final byte QUOTE = 34;


    private static class Encode extends JavascriptEncodingTransform implements StreamableTransform
    {
        private static final long serialVersionUID = 4461169008106768418L;

        private Encode()
        {
            super(true);
        }


        /**
         * Reads data to its limit. Each byte that encodeTo escapes adds one, so these cases must
         * match encodeTo's. Example: tab, x, quote gives 3 + 1 + 1 = 5.
         */
        public int measureTransformedSize( ByteBuffer data )
        {
            int size = data.remaining();
            while (data.hasRemaining())
            {
                switch (data.get())
                {
                    case '\\':
                    case '"':
                    case '\b':
                    case '\n':
                    case '\t':
                    case '\f':
                    case '\r':
                        ++size;
                        break;
                }
            }
            return size;
        }
    }


    /**
     * Does not implement StreamableTransform, so it offers no size measurement.
     */
    private static class Decode extends JavascriptEncodingTransform
    {
        private static final long serialVersionUID = 1274786078886962557L;


        private Decode()
        {
            super(false);
        }
    }

}
