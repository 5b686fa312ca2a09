/*
 * Encodes each byte as two ASCII hex digits, high nibble first, and the two constants choose
 * uppercase or lowercase letters. Both transform forms produce exactly twice the input length, and
 * measureTransformedSize reports that size. invert() returns the shared HexDecoder, and
 * adaptToOutput picks the constant whose letter case matches existing text.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;

public enum HexEncoder
    implements AdaptableTransform, ArbitraryDataTransform, WriteStreamableTransform
{
    UPPERCASE  ('A'),
    LOWERCASE  ('a');


    private final int _hex_alpha_prefix;


    HexEncoder(int hexalpha_prefix) {
        // Stores the letter base minus 10, so adding a nibble from 10 to 15 lands directly on its
        // letter: 'A' - 10 + 12 gives 'C'.
        _hex_alpha_prefix = hexalpha_prefix - 10;
    }


    @Override
    public ReadStreamableTransform invert() {
        return HexDecoder.INSTANCE;
    }


    @Override
    public ByteBuffer transform(ByteBuffer[] source) {
        ByteBuffer result              = ByteBuffer.allocate(BufferUtils.measureRemainingSize(source) << 1);
        int value;

        for (ByteBuffer bb : source) {
            while (bb.hasRemaining()) {
                // get() sign-extends, so 0xF0 becomes -16 and >>> 4 leaves extra high bits;
                // encodeNibble masks to four bits, so the output is still "F0".
                value = bb.get();
                encodeNibble(value >>> 4, result);
                encodeNibble(value, result);
            }
        }

        result.flip();
        return result;
    }


    @Override
    public ByteBuffer transform(ByteBuffer source) {
        ByteBuffer result = ByteBuffer.allocate(source.remaining() << 1);
        int value;

        while (source.hasRemaining()) {
            value = source.get();
            encodeNibble(value >>> 4, result);
            encodeNibble(value, result);
        }

        result.flip();
        return result;
    }


    @Override
    public int measureTransformedSize(ByteBuffer buffer) {
        return buffer.remaining() << 1;
    }


    private void encodeNibble(int value, ByteBuffer result) {
        value &= 0xF;

        if (value < 10)
            value += '0';
        else
            value += _hex_alpha_prefix;

        result.put((byte)value);
    }


    @Override
    public String getName() {
        return TextFactory.getText("HexEncoder." + name() + ".name");
    }


    @Override
    public InvertableTransform adaptToOutput(ByteBuffer output)
        throws TransformationException
    {
        // Each lowercase letter lowers the count and each uppercase letter raises it, and digits
        // are skipped; letters past f are counted too, and any other character throws with the
        // character as the message.
        int upper_pref = 0;

        while (output.hasRemaining()) {
            char c = (char)output.get();

            if ( ('0' <= c) && (c <= '9') )
                continue;
            else if ( ('a' <= c) && (c <= 'z') )
                --upper_pref;
            else if ( ('A' <= c) && (c <= 'Z') )
                ++upper_pref;
            else
                throw new TransformationException(String.valueOf(c));
        }

        // The majority case wins; a tie or text with no letters, such as "1234", keeps this
        // constant. The scan consumes the output buffer's remaining bytes.
        if (upper_pref > 0)
            return HexEncoder.UPPERCASE;
        else if (upper_pref < 0)
            return HexEncoder.LOWERCASE;
        else
            return this;
    }
}
