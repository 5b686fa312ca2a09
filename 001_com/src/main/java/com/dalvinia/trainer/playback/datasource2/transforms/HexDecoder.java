/*
 * Decodes ASCII hex digits into bytes, two digits per byte with the high nibble first. It can read
 * a single buffer, an array of buffers, or one byte at a time through readOneByte. For an odd
 * digit count the first digit alone forms a byte, as if a leading zero were present. A shared
 * INSTANCE is exposed and the constructor is protected.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class HexDecoder implements Transform, ReadStreamableTransform, Serializable
{
    protected HexDecoder()
    {
        super();
    }

    public ByteBuffer transform(ByteBuffer source) throws TransformationException
    {
        int size = source.remaining();
        // Rounds up for odd counts, so 3 digits allocate 2 bytes.
        ByteBuffer result = ByteBuffer.allocate((size + 1) >> 1);
        if((size & 1) != 0)
        {
            // Example: "abc" decodes to 0x0A, then 0xBC.
            result.put((byte)(digitToNibble(source.get())));
        }
        while(source.hasRemaining())
        {
            int b = (digitToNibble(source.get()) << 4) | (digitToNibble(source.get()));
            result.put((byte)b);
        }
        result.flip();
        return result;
    }

    @Override
    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
    {
        int size = ByteBufferUtils.measureRemainingSize(source);

        // nibble_held carries a half-built byte across buffer boundaries, so one digit pair may be
        // split between two buffers.
        boolean nibble_held = false;
        int nibbles = 0;
        // Starting with a held nibble of 0 makes the first digit the low nibble of the first byte,
        // which matches the single-buffer odd case.
        if((size & 1) != 0)
        {
            // Allocate for an extra nibble
            nibble_held = true;
            size++;
        }

        ByteBuffer result = ByteBuffer.allocate(size >> 1);
        for(ByteBuffer bb : source)
        {
            while(bb.hasRemaining())
            {
                byte digit = bb.get();
                if(nibble_held)
                {
                    nibbles |= digitToNibble(digit);
                    result.put((byte)nibbles);
                    nibble_held = false;
                }
                else
                {
                    nibbles = digitToNibble(digit) << 4;
                    nibble_held = true;
                }
            }
        }
        result.flip();
        return result;
    }

    public byte readOneByte(ByteBuffer source) throws TransformationException
    {
        // Consumes exactly two digits; with fewer than two remaining, get throws
        // BufferUnderflowException.
        int b = (digitToNibble(source.get()) << 4) | (digitToNibble(source.get()));
        return (byte)b;
    }

    /**
     * Either letter case gives the same value. Any character that is not a hex digit throws, with
     * that character as the message.
     */
    private static int digitToNibble(byte digit) throws TransformationException
    {
        char c = (char)digit;
        if('0' <= c && c <= '9')
        {
            return c - '0';
        }
        else if('a' <= c && c <= 'f')
        {
            return c - 'a' + 10;
        }
        else if('A' <= c && c <= 'F')
        {
            return c - 'A' + 10;
        }
        else
        {
            throw new TransformationException(String.valueOf(c));
        }
    }

    public String getName()
    {
        return TextFactory.getText("HexDecoder.name");
    }

    public static final HexDecoder INSTANCE = new HexDecoder();

    private static final long serialVersionUID = 7300918618465256969L;
}
