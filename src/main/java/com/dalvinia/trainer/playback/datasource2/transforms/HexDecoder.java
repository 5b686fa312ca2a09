/*
 * Decodes ASCII hex digits in either case into bytes, two digits per byte, with the earlier digit
 * as the high nibble. The single-buffer and multi-buffer forms both handle an odd digit count as
 * if a leading zero were present, so the first digit alone becomes the first byte. readOneByte
 * decodes exactly one digit pair for streamed reading. A shared INSTANCE is exposed and the
 * constructor is protected.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class HexDecoder
    implements Transform, ReadStreamableTransform, Serializable
{
    private static final long serialVersionUID = 7300918618465256969L;


    protected HexDecoder() { }


    public ByteBuffer transform(ByteBuffer source) throws TransformationException {
        int size    = source.remaining();
        // (size + 1) >> 1 rounds up, so 5 digits allocate 3 bytes.
        ByteBuffer result  = ByteBuffer.allocate((size + 1) >> 1);

        // With an odd count the first digit becomes a byte of its own: "abc" gives 0x0A, 0xBC.
        if ((size & 1) != 0)
            result.put((byte)digitToNibble(source.get()));

        while (source.hasRemaining()) {
            // Java evaluates the left operand first, so the high nibble comes from the earlier
            // digit.
            int value =   (digitToNibble(source.get()) << 4)
                        | digitToNibble(source.get());

            result.put((byte)value);
        }

        result.flip();
        return result;
    }


    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException {
        int size            = ByteBufferUtils.measureRemainingSize(source);
        boolean nibble_held = false;
        int nibbles = 0;

        // Starting with a held nibble of 0 makes the first digit the low half of the first byte,
        // which matches the single-buffer rule; raising size rounds the allocation up.
        if ((size & 1) != 0) {
            nibble_held = true;
            ++size;
        }

        ByteBuffer result              = ByteBuffer.allocate(size >> 1);

        for (ByteBuffer bb : source) {
            while (bb.hasRemaining()) {
                byte digit = bb.get();

                // A held nibble can carry over from the previous buffer, so a digit pair may span
                // two buffers.
                if (nibble_held) {
                    nibbles |= digitToNibble(digit);
                    result.put((byte)nibbles);
                    nibble_held = false;
                }
                else {
                    nibbles      = digitToNibble(digit) << 4;
                    nibble_held = true;
                }
            }
        }

        result.flip();
        return result;
    }


    /**
     * Consumes exactly two digits; the source must have at least two remaining, or ByteBuffer.get
     * throws.
     */
    public byte readOneByte(ByteBuffer source) throws TransformationException {
        int value =   (digitToNibble(source.get()) << 4)
                    | digitToNibble(source.get());

        return (byte)value;
    }


    /**
     * Maps a hex digit in either case to its value. A byte that is not a hex digit throws, with
     * the character as the message.
     */
    private static int digitToNibble(byte digit) throws TransformationException {
        char c = (char)digit;

        if ( ('0' <= c) && (c <= '9') )
            return c - '0';
        else if ( ('a' <= c) && (c <= 'f') )
            return c - 'a' + 10;
        else if ( ('A' <= c) && (c <= 'F') )
            return c - 'A' + 10;
        else
            throw new TransformationException(String.valueOf(c));
    }


    @Override
    public String getName() {
        return TextFactory.getText("HexDecoder.name");
    }


    /**
     * Shared instance; HexEncoder.invert() returns it.
     */
    public static final HexDecoder INSTANCE = new HexDecoder();
}
