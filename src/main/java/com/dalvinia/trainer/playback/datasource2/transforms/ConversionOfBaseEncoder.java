/*
 * Converts to and from Base64-style text, using a 64-entry alphabet whose last two symbols differ
 * between the shared BASE64 and BASE64URL instances. Encoding packs bytes into a bit accumulator
 * and drains it six bits at a time, padding with '=' to a multiple of four characters; decoding
 * reverses this. Encoder and Decoder are inner transforms bound to their enclosing instance, and
 * each inverts to the other. All equality checks come down to comparing alphabets.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConversionOfBaseEncoder implements Serializable
{

    private ConversionOfBaseEncoder(String name, char end1, char end2)
    {
        _name = name;

        // Indices 0-25 hold A-Z, 26-51 hold a-z, 52-61 hold the digits, and 62 and 63 hold the two
        // given end symbols.
        _alphabet = new byte[64];
        for (int i = 0; i <= 25; i++)
        {
            _alphabet[i] = (byte) ('A' + i);
        }
        for (int i = 0; i <= 25; i++)
        {
            _alphabet[i + 26] = (byte) ('a' + i);
        }
        for (int i = 0; i <= 9; i++)
        {
            _alphabet[i + 52] = (byte) ('0' + i);
        }
        _alphabet[62] = (byte) end1;
        _alphabet[63] = (byte) end2;
    }

    public ByteBuffer encode(ByteBuffer source)
    {
        // Capacity is exactly the padded length, so the padding loop stops when the buffer is
        // full.
        ByteBuffer result = ByteBuffer.allocate(measureBase64EncodedSize(source.remaining()));
        int bitsused = 0;
        int value = 0;
        while (source.hasRemaining())
        {
            // Before the new 8 bits are added, value holds at most 4 leftover bits. Each inner
            // round takes the top 6 bits as an alphabet index and masks them off, leaving fewer
            // than 6.
            value <<= 8;
            value |= source.get() & 0xFF;
            bitsused += 8;
            do
            {
                bitsused -= BITS_PER_ENCODED_CHARACTER;
                result.put(_alphabet[value >> bitsused]);
                value &= (1 << bitsused) - 1;
            }
            while (bitsused >= BITS_PER_ENCODED_CHARACTER);
        }

        // Leftover 2 or 4 bits are shifted left into a final zero-filled character, then '=' fills
        // the rest. For the byte 0x4D, the first round emits index 19 ('T') and leaves value 1
        // over 2 bits; 1 shifted by 4 is 16 ('Q'), and two '=' give 'TQ=='. When the input length
        // is a multiple of 3, nothing is left over and no padding is written.
        if (bitsused > 0)
        {
            result.put(_alphabet[value << BITS_PER_ENCODED_CHARACTER - bitsused]);
            do
            {
                result.put(PAD);
            }
            while (result.hasRemaining());
        }

        result.flip();
        return result;
    }

    public ByteBuffer encode(ByteBuffer[] sources)
    {
        // Works like the single-buffer encode, but the accumulator carries across buffer
        // boundaries, so the buffers encode as one joined input.
        ByteBuffer result = ByteBuffer.allocate(measureEncodedSize(sources));
        int bitsused = 0;
        int value = 0;
        for (ByteBuffer input : sources)
        {
            while (input.hasRemaining())
            {
                value <<= 8;
                value |= input.get() & 0xFF;
                bitsused += 8;
                do
                {
                    bitsused -= BITS_PER_ENCODED_CHARACTER;
                    result.put(_alphabet[value >> bitsused]);
                    value &= (1 << bitsused) - 1;
                }
                while (bitsused >= BITS_PER_ENCODED_CHARACTER);
            }
        }

        if (bitsused > 0)
        {
            //last partial character, filled with zero bits
            result.put(_alphabet[value << BITS_PER_ENCODED_CHARACTER - bitsused]);
            //fill the rest of the output with padding
            do
            {
                result.put(PAD);
            }
            while (result.hasRemaining());
        }

        result.flip();
        return result;
    }

    public ByteBuffer decode(ByteBuffer source) throws TransformationException
    {
        final int encoded_size = source.remaining();
        // Capacity assumes no padding, so padded input leaves room to spare; flip trims the result
        // to the bytes actually written.
        ByteBuffer result = ByteBuffer.allocate(measureDecodedSize(encoded_size));
        int bitsused = 0;
        int value = 0;
        while (source.hasRemaining())
        {
            byte b = source.get();
            if (b != PAD)
            {
                // Each character adds 6 bits, and once 8 or more are held, the top 8 form a byte.
                // Decoding 'TQ' gives 19, then 16, for 1232 over 12 bits; this emits 1232 >> 4 =
                // 77 (0x4D) and leaves 4 bits.
                value <<= BITS_PER_ENCODED_CHARACTER;
                value |= getValue(b);
                bitsused += BITS_PER_ENCODED_CHARACTER;
                if (bitsused >= 8)
                {
                    bitsused -= 8;
                    result.put((byte) (value >> bitsused));
                    value &= (1 << bitsused) - 1;
                }
            }
            else
            {
                // Leftover bits before the first '=' are discarded. Any non-'=' byte after it is
                // rejected, with that character as the message.
                bitsused = 0;
                //only padding may follow
                while (source.hasRemaining())
                {
                    b = source.get();
                    if (b != PAD) throw new TransformationException(String.valueOf((char) b));
                }
                break;
            }
        }

        // Bits left over without padding mean a truncated group, such as 'TQ' with no '=', which
        // is rejected.
        if (bitsused > 0) throw new TransformationException("Incomplete input");

        result.flip();
        return result;
    }

    public ByteBuffer decode(ByteBuffer[] sources) throws TransformationException
    {
        ByteBuffer result = ByteBuffer.allocate(measureDecodedSize(sources));
        int bitsused = 0;
        int value = 0;
        // expectpad carries the padding state across buffers, so a '=' in one buffer forbids data
        // characters in all later ones.
        boolean expectpad = false;
        for (ByteBuffer input : sources)
        {
            while (input.hasRemaining())
            {
                byte b = input.get();
                if (b != PAD)
                {
                    if (!expectpad)
                    {
                        value <<= BITS_PER_ENCODED_CHARACTER;
                        value |= getValue(b);
                        bitsused += BITS_PER_ENCODED_CHARACTER;
                        if (bitsused >= 8)
                        {
                            bitsused -= 8;
                            result.put((byte) (value >> bitsused));
                            value &= (1 << bitsused) - 1;
                        }
                    }
                    else
                    {
                        throw new TransformationException(String.valueOf((char) b));
                    }
                }
                else
                {
                    bitsused = 0;
                    expectpad = true;
                }
            }
        }

        if (bitsused > 0) throw new TransformationException("Incomplete input");

        result.flip();
        return result;
    }

    private int getValue(byte b) throws TransformationException
    {
        // The ranges shared by both alphabets are decoded arithmetically. Only other bytes go to
        // ByteArrayUtils.findChar, whose result is used directly as the 6-bit value; a negative
        // result means the byte is not in this alphabet.
        final char c = (char) b;
        if (('A' <= c) && (c <= 'Z')) return c - 'A';
        if (('a' <= c) && (c <= 'z')) return 26 + c - 'a';
        if (('0' <= c) && (c <= '9')) return 52 + c - '0';
        final int found = ByteArrayUtils.findChar(b, _alphabet, 62, 2);
        //makeshift alternative to return _alphabet.indexOf(c);
        if (found < 0) throw new TransformationException(String.valueOf(c));
        return found;
    }

    public InvertableTransform getEncodingTransform()
    {
        return new Encoder();
    }

    public InvertableTransform getDecodingTransform()
    {
        return new Decoder();
    }

    private static int measureEncodedSize(ByteBuffer[] input)
    {
        return measureBase64EncodedSize(BufferUtils.measureRemainingSize(input));
    }

    /**
     * Rounds up to whole groups of three bytes at four characters each: 4 bytes make 2 groups and
     * 8 characters, and 0 bytes make 0.
     */
    public static int measureBase64EncodedSize(final int src_size)
    {
        int enc_size = src_size / 3;
        if (src_size % 3 != 0)
        {
            enc_size++;
        }
        return enc_size * 4;
    }

    private static int measureDecodedSize(final int src_size)
    {
        // Four characters carry three bytes, so 8 characters give 6.
        return src_size * 3 / 4;
    }

    private static int measureDecodedSize(ByteBuffer[] input)
    {
        return measureDecodedSize(BufferUtils.measureRemainingSize(input));
    }


    public String getName()
    {
        // _name is a TextFactory key, not the displayed text.
        return TextFactory.getText(_name);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) return true;
        if (!(obj instanceof ConversionOfBaseEncoder)) return false;
        final ConversionOfBaseEncoder that = (ConversionOfBaseEncoder) obj;

        // Only the alphabet is compared, so the name has no effect on equality.
        return Arrays.equals(_alphabet, that._alphabet);
    }

    @Override
    public int hashCode()
    {
        return this.getClass().getName().hashCode() ^ Arrays.hashCode(_alphabet);
    }


    /**
     * Each Encoder holds a reference to its enclosing converter and uses it both to encode and to
     * compare.
     */
    class Encoder implements InvertableTransform, ArbitraryDataTransform, Serializable
    {
        @Override
        public ByteBuffer transform(ByteBuffer[] source)
        {
            return encode(source);
        }

        @Override
        public ByteBuffer transform(ByteBuffer source)
        {
            return encode(source);
        }

        @Override
        public Transform invert()
        {
            return getDecodingTransform();
        }

        @Override
        public String getName()
        {
            return TextFactory.getText("X_Encoder", new Object[]{getConverter().getName()});
        }

        private ConversionOfBaseEncoder getConverter()
        {
            return ConversionOfBaseEncoder.this;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (!(obj instanceof Encoder)) return false;
            final Encoder that = (Encoder) obj;
            // Two encoders are equal when their enclosing converters are, that is, when they share
            // an alphabet.
            if (!this.getConverter().equals(that.getConverter())) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return this.getClass().getName().hashCode() ^ ConversionOfBaseEncoder.this.hashCode();
        }

        private static final long serialVersionUID = -234459845814340742L;
    }//class Encoder

    /**
     * Mirrors Encoder for decoding, and likewise uses its enclosing converter for equality.
     */
    class Decoder implements InvertableTransform, Serializable
    {
        @Override
        public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
        {
            return decode(source);
        }

        @Override
        public ByteBuffer transform(ByteBuffer source) throws TransformationException
        {
            return decode(source);
        }

        @Override
        public Transform invert()
        {
            return getEncodingTransform();
        }

        @Override
        public String getName()
        {
            return TextFactory.getText("X_Decoder", new Object[]{getConverter().getName()});
        }

        private ConversionOfBaseEncoder getConverter()
        {
            return ConversionOfBaseEncoder.this;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this) return true;
            if (!(obj instanceof Decoder)) return false;
            final Decoder that = (Decoder) obj;
            if (!this.getConverter().equals(that.getConverter())) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            return this.getClass().getName().hashCode() ^ ConversionOfBaseEncoder.this.hashCode();
        }

        private static final long serialVersionUID = 2558625383354062614L;
    }//class Decoder


    private final byte[] _alphabet;
    final String _name;

    private static final byte PAD = (byte) '=';
    private static final int BITS_PER_ENCODED_CHARACTER = 6;

    public static final ConversionOfBaseEncoder BASE64 = new ConversionOfBaseEncoder("Base64", '+',
            '/');
    public static final ConversionOfBaseEncoder BASE64URL = new ConversionOfBaseEncoder(
            "Base64URL", '-', '_');

    private static final long serialVersionUID = 3053838326587530945L;
}
