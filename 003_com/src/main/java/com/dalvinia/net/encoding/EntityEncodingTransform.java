package com.dalvinia.net.encoding;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.StreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Serializable transform that pairs HTML entity encoding with decoding. Each instance is fixed to
 * one direction by _should_encode.
 */
public abstract class EntityEncodingTransform implements Transform, InvertableTransform, Serializable
{
    /**
     * Private, so the nested Encode and Decode classes are the only subclasses.
     */
    private EntityEncodingTransform( boolean should_encode )
    {
        _should_encode = should_encode;
    }


    public static final EntityEncodingTransform HTML_ENCODE = new Encode();
    public static final EntityEncodingTransform HTML_DECODE = new Decode();


    private final boolean _should_encode;

    private static EntityDecoder BASE_DECODER;


    /**
     * Inverts this transformation. If this transformation encodes characters
     * into entities, the inverted transformation decodes entities into
     * characters.
     *
     * @return Returns a transformation that reverses the effects of this
     *         transformation.
     **/
    public Transform invert()
    {
        // Returns the shared opposite instance rather than a new object.
        return (_should_encode) ? (Transform)HTML_DECODE : (Transform)HTML_ENCODE;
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
        return (_should_encode) ? encode(new ByteBuffer[]{buffer}) :
            decode(buffer);
    }


    public String getName()
    {
        return (_should_encode) ? TextFactory.getText("X_Encoder", TextFactory.getText("Entity")) :
            TextFactory.getText("X_Decoder", TextFactory.getText("Entity"));
    }


    /**
     * Decodes HTML entities.
     **/
    public static ByteBuffer decode( ByteBuffer[] buffer )
    {
        return EntityDecoder.transform(buffer);
    }


    public static ByteBuffer decode( ByteBuffer buffer )
    {
        return EntityDecoder.transform(new ByteBuffer[]{buffer});
    }


    public static ByteBuffer encode( ByteBuffer[] buffers )
    {
        ByteArrayBuffer buffer = new ByteArrayBuffer();
        for (ByteBuffer part : buffers)
            encodeTo(part, buffer);
        // The wrapped buffer starts at 0 and its limit is getDataLength(), so any array bytes past
        // the written data are excluded.
        return ByteBuffer.wrap(buffer.peekByteArray(), 0, buffer.getDataLength());
    }


    /**
     * Escapes only <, >, " and &. Every other byte, including the apostrophe, is copied as is.
     * Works byte by byte, so UTF-8 multi-byte sequences pass through untouched, because none of
     * their bytes is below 0x80. Reads src to its limit. Example: a<b becomes a&lt;b.
     */
    public static void encodeTo( ByteBuffer src, ByteArrayBuffer dest )
    {
        while (src.hasRemaining())
        {
            byte c = src.get();
            switch (c)
            {
                case '<':
                    dest.addBytes(LT);
                    break;
                case '>':
                     dest.addBytes(GT);
                    break;
                case '"':
                    dest.addBytes(QUOT);
                    break;
                case '&':
                    dest.addBytes(AMP);
                    break;
                default:
                    dest.addByte(c);
            }
        }
    }


    private static final long serialVersionUID = -4715652558468082145L;

    private static final byte[] LT = new byte[]{'&','l','t',';'};
    private static final byte[] GT = new byte[]{'&','g','t',';'};
    private static final byte[] QUOT = new byte[]{'&','q','u','o','t',';'};
    private static final byte[] AMP = new byte[]{'&','a','m','p',';'};

    private static class Encode extends EntityEncodingTransform implements StreamableTransform
    {
        private static final long serialVersionUID = -1735107074544296284L;

        private Encode()
        {
            super(true);
        }


        /**
         * Reads data to its limit, so nothing remains in it afterwards. Each escaped byte adds its
         * entity length minus the one byte it replaces. Example: <a& gives 3 + 3 + 4 = 10, the
         * length of &lt;a&amp;.
         */
        public int measureTransformedSize( ByteBuffer data )
        {
            int size = data.remaining();
            while (data.hasRemaining())
            {
                switch (data.get())
                {
                    case '<':
                    case '>' :
                        // '>' uses LT's length because &gt; and &lt; are both four bytes.
                        size += LT.length - 1;
                        break;
                    case '"':
                        size += QUOT.length - 1; break;
                    case '&':
                        size += AMP.length - 1; break;
                }
            }
            return size;
        }
    }


    private static class Decode extends EntityEncodingTransform
    {
        private static final long serialVersionUID = 1472151442897786744L;


        private Decode()
        {
            super(false);
        }
    }
}
