/*
 * Encodes each byte as two ASCII hex digits, high nibble first, in upper or lower case depending
 * on the constant. Decoding is handed to HexDecoder.INSTANCE through invert. adaptToOutput looks
 * at existing hex text and picks the constant whose case most of its letters use.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;

public enum HexEncoder implements AdaptableTransform, ArbitraryDataTransform, WriteStreamableTransform
{
    UPPERCASE('A'),
    LOWERCASE('a');


    HexEncoder(int hexalpha_prefix)
    {
        // Stores the letter minus 10, so adding it to a nibble from 10 to 15 gives 'A'..'F' or
        // 'a'..'f': 10 + ('A' - 10) = 'A'.
        _hex_alpha_prefix = hexalpha_prefix - 10;
    }

    public ReadStreamableTransform invert()
    {
        return HexDecoder.INSTANCE;
    }

    public ByteBuffer transform(ByteBuffer[] source)
    {
        // Exactly two output bytes per input byte, so the buffer is sized precisely.
        ByteBuffer result = ByteBuffer.allocate(BufferUtils.measureRemainingSize(source) * 2);
        for(ByteBuffer bb : source)
        {
            while(bb.hasRemaining())
            {
                int b = bb.get();
                // b is the sign-extended byte, but encodeNibble masks it with 0x0F, so byte 0xAB
                // (b = -85) still yields 'A' then 'B' in UPPERCASE.
                encodeNibble(b >>> 4,result);
                encodeNibble(b,result);
            }
        }
        result.flip();
        return result;
    }

    @Override
    public ByteBuffer transform(ByteBuffer source)
    {
        ByteBuffer result = ByteBuffer.allocate(source.remaining() * 2);
        while(source.hasRemaining())
        {
            int b = source.get();
            encodeNibble(b >>> 4,result);
            encodeNibble(b,result);
        }
        result.flip();
        return result;
    }

    public int measureTransformedSize(ByteBuffer buffer)
    {
        return buffer.remaining() * 2;
    }

    private void encodeNibble(int value, ByteBuffer result)
    {
        value = value & 0x0F;
        if(value < 10)
        {
            value += '0';
        }
        else
        {
            value += _hex_alpha_prefix;
        }
        result.put((byte)value);
    }

    public String getName()
    {
        return TextFactory.getText("HexEncoder." + name() + ".name");
    }

    public InvertableTransform adaptToOutput(ByteBuffer output) throws TransformationException
    {
        int upper_pref = 0;
        // Consumes the buffer. Each letter a to z votes lower and each letter A to Z votes upper;
        // digits don't vote, and any other character throws with that character as the message.
        while(output.hasRemaining())
        {
            char c = (char)output.get();
            if('0' <= c && c <= '9')
            {
                continue;
            }
            else if('a' <= c && c <= 'z')
            {
                upper_pref--;
                continue;
            }
            else if('A' <= c && c <= 'Z')
            {
                upper_pref++;
                continue;
            }
            throw new TransformationException(String.valueOf(c));
        }

        if(upper_pref > 0)
        {
            return UPPERCASE;
        }

        if(upper_pref < 0)
        {
            return LOWERCASE;
        }

        // A tie, which includes text made only of digits, keeps the current constant.
        return this;
    }

    private final int _hex_alpha_prefix;
}
