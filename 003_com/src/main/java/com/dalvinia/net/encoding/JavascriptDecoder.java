/*
 * Undoes JavaScript string escapes in bytes or in characters, and passes all other content through
 * a required sub-decoder. The sub-decoder receives each literal run and each decoded value in
 * order, and completeCapture is called on it after the last part. Both paths find each backslash,
 * hand the text before it to the sub-decoder, and then decode the escape: the one-letter forms, u
 * with four hex digits, x with two hex digits, and three octal digits. An escape that does not
 * match is kept as a literal backslash, and scanning goes on with the character after it.
 */
package com.dalvinia.net.encoding;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.StringUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;

/**
 * Decodes encoded javascript strings.
 **/
public final class JavascriptDecoder implements IVariableDecoder, IChainedDecoder, Serializable
{
    /**
     * Rejects null at once, so _sub_decoder is used everywhere below without checks.
     */
    public JavascriptDecoder( IMultiPassVariableDecoder sub_decoder )
    {
        if (sub_decoder == null)
            throw new NullPointerException("subdecoder");

        _sub_decoder = sub_decoder;
    }


    public byte[] capture( byte[] data, int offset, int length )
    {
        int end = offset + length;
        // With no backslash, the whole range goes to the sub-decoder's own capture and no buffer
        // is allocated.
        int i = ByteArrayUtils.findChar(RAW_SLASH, data, offset, length);
        if (i >= 0)
        {
            ByteArrayBuffer result = new ByteArrayBuffer(length);
            do
            {
                // Hand over the literal run from offset up to the backslash; after an unmatched
                // escape this run begins with the kept backslash.
                _sub_decoder.capturePart(data,offset,i - offset,result);

                int next = i + 1;
                // bytes_read counts the backslash too: 2 for a one-letter escape, 6 for u plus
                // four hex digits, 4 for x plus two hex digits or for three octal digits, and 0
                // when nothing matched.
                int bytes_read = processSlash(data, next, (end - next), result);
                // With 0, offset stays on the backslash while next stays one past it; otherwise
                // both move past the whole escape. Example: for a, backslash, n, b the first run
                // is a, the escape adds 0x0A, and the last run is b.
                offset = i + bytes_read;
                // an unrecognised escape keeps its backslash; searching resumes after it
                if (bytes_read > 1)
                    next = offset;
                i = ByteArrayUtils.findChar(RAW_SLASH, data, next, (end - next));
            }
            while (i >= 0);

            // The tail after the last escape, which may be empty, is captured before
            // completeCapture.
            _sub_decoder.capturePart(data,offset,(end - offset),result);
            _sub_decoder.completeCapture(result);

            result.compact();

            return result.peekByteArray();
        }
        else
            return _sub_decoder.capture(data,offset,length);
    }

    
    private int processSlash( byte[] raw_content, int i, int length, ByteArrayBuffer decoded_content)
    {
        // A backslash at the very end has nothing after it, so it returns 0 and stays literal.
        if (length <= 0)
            return 0;
        int max_bytes = 4;
        int bytes_read;
        int radix = 16;

        // i points at the character after the backslash, and length counts the bytes from there to
        // the end.
        switch (raw_content[i])
        {
            case '"' :
            case '\'' :
            case '/' :
            // For these four, the escaped character itself is the output.
            case RAW_SLASH : // backslash
                _sub_decoder.capturePart(raw_content[i], decoded_content);
                return 2;
            case 'b' :
                _sub_decoder.capturePart((byte)0x8, decoded_content);
                return 2;
            case 'f' :
                _sub_decoder.capturePart((byte)0xC,decoded_content);
                return 2;
            case 'n' :
                _sub_decoder.capturePart((byte)0xA,decoded_content);
                return 2;
            case 'r' :
                _sub_decoder.capturePart((byte)0xD,decoded_content);
                return 2;
            case 't' :
                _sub_decoder.capturePart((byte)0x9,decoded_content);
                return 2;
            case 'u' : // four hexadecimal digits UNICODE code point
                // bytes_read counts only the letter after the backslash, and the digits follow it.
                // Octal has no letter, so bytes_read is 0 there and the first digit is part of the
                // number.
                bytes_read = 1;
                break;
            case 'x' :
                max_bytes = 2;
                bytes_read = 1;
                break;
            case '0' :
            case '1' :
            case '2' :
            case '3' :
            case '4' :
            case '5' :
            case '6' :
            case '7' :
                bytes_read = 0;
                radix = 8;
                max_bytes = 3;
                break;
            default :
                return 0;
        }

        // The result adds max_bytes digits and the backslash; e.g. backslash, x, 4, 1 gives 1 + 2
        // + 1 = 4. On failure nothing has been captured yet.
        if (processNumericSequence(raw_content, i + bytes_read, length - bytes_read, max_bytes, radix, decoded_content))
            return bytes_read + max_bytes + 1;
        else
            return 0;
    }


    private boolean processNumericSequence( byte[] source,
                                                int offset,
                                                int length,
                                                int max_digits,
                                                int radix,
                                                ByteArrayBuffer dest )
    {
        // Exactly max_digits digits are required; fewer remaining bytes or any non-digit means no
        // match, so backslash, 0 followed by a letter is not decoded.
        if (length < max_digits)
            return false;

        int x = 0;
        for (int j = 0; j < max_digits; ++j)
        {
            int digit = Character.digit(source[offset + j], radix);
            if (digit < 0)
                return false;

            x = (x * radix) + digit;
        }

        // Finds the highest nonzero byte, so the value is written big-endian without leading zero
        // bytes and always as at least one byte. Example: 0x41 writes 0x41; 0x20AC writes 0x20
        // then 0xAC; octal 777 is 511 and writes 0x01, 0xFF.
        int shift = 0;
        while ((x >>> (shift + 8)) != 0)
            shift += 8;

        do
        {
            byte decoded = (byte)((x >>> shift) & 0xFF);
            _sub_decoder.capturePart(decoded, dest);
            shift -= 8;
        }
        while (shift >= 0);

        return true;
    }


    private boolean processNumericSequence( CharBuffer source,
                                            int length,
                                            int radix,
                                            StringBuilder dest )
    {
        // Reads exactly length digits from the current position and consumes them; on a bad digit
        // the caller resets to just after the backslash.
        if (source.remaining() < length)
            return false;

        int x = 0;
        while (length-- > 0)
        {
            int digit = Character.digit(source.get(), radix);
            if (digit < 0)
                return false;

            x = (x * radix) + digit;
        }

        // Unlike the byte path, the whole value goes to the sub-decoder as one int; e.g. 0x20AC
        // stays a single value.
        _sub_decoder.capturePart(x, dest);
        return true;
    }


    private boolean processSlash( CharBuffer source,
                                  StringBuilder dest )
    {
        // The mark sits at the character after the backslash, and toDecodedForm resets to it when
        // this returns false.
        source.mark();
        if (! source.hasRemaining())
            return false;
        char c = source.get();
        switch (c)
        {
            case '\\' :
            case '/' :
            case '"' :
            case '\'' :
                _sub_decoder.capturePart(c, dest);
                return true;
            case 'b' :
                _sub_decoder.capturePart(0x8, dest);
                return true;
            case 'f' :
                _sub_decoder.capturePart(0xC, dest);
                return true;
            case 'n' :
                _sub_decoder.capturePart(0xA, dest);
                return true;
            case 'r' :
                _sub_decoder.capturePart(0xD, dest);
                return true;
            case 't' :
                _sub_decoder.capturePart(0x9, dest);
                return true;
            case 'u' : // four hexadecimal-digits UNICODE code point
                return processNumericSequence(source, 4, 16, dest);
            case 'x' :
                return processNumericSequence(source, 2, 16, dest);
            case '0' :
            case '1' :
            case '2' :
            case '3' :
            case '4' :
            case '5' :
            case '6' :
            case '7' :
                // Octal has no letter, so the digit just read is pushed back to be the first of
                // the three.
                source.reset();
                return processNumericSequence(source, 3, 8, dest);
            default :
                return false;
        }
    }


    /**
     * Decodes javascript escape sequences in the specified content.
     **/
    public CharSequence toDecodedForm( CharBuffer content )
    {
        // i is used below as an absolute index, both as a limit and as a position.
        int i = StringUtils.positionOf(content, '\\');
        if (i < 0)
            return _sub_decoder.toDecodedForm(content);

        StringBuilder decoded_content = new StringBuilder(content.remaining());
        int content_limit = content.limit();
        do
        {
            // Narrowing the limit makes the sub-decoder take only the text before the backslash;
            // then the old limit is restored and the position moves past the backslash.
            content.limit(i);
            _sub_decoder.capturePart(content, decoded_content);
            content.limit(content_limit).position(i + 1);

            if (! processSlash(content,decoded_content))
            {
                // Back to just after the backslash, so the character that followed is scanned
                // again as plain text and the backslash is emitted on its own.
                content.reset();
                _sub_decoder.capturePart(RAW_SLASH, decoded_content);
            }

            i = StringUtils.positionOf(content, '\\');
        }
        while (i >= 0);

        _sub_decoder.capturePart(content, decoded_content);
        _sub_decoder.completeCapture(decoded_content);

        return decoded_content;
    }


    public IMultiPassVariableDecoder getSubDecoder()
    {
        return _sub_decoder;
    }


    public JavascriptDecoder replaceSubDecoder( IMultiPassVariableDecoder new_subdecoder )
    {
        // A null argument throws NullPointerException here; an equal sub-decoder returns this
        // instance rather than a new one.
        if (new_subdecoder.equals(_sub_decoder))
            return this;
        else
            return new JavascriptDecoder(new_subdecoder);
    }


    /**
     * Hash and equality both depend only on the sub-decoder, so decoders over equal sub-decoders
     * are interchangeable as keys.
     */
    public int hashCode()
    {
        return _sub_decoder.hashCode() ^ 0x4EE6C35;
    }


    public boolean equals( Object other )
    {
        if (! (other instanceof JavascriptDecoder))
            return false;
        JavascriptDecoder jd = (JavascriptDecoder)other;
        return _sub_decoder.equals(jd._sub_decoder);
    }


    private final IMultiPassVariableDecoder _sub_decoder;


    private static final byte RAW_SLASH = 0x5C;


    private static final long serialVersionUID = 5741951441781550133L;


    /**
     * Shared instance over NULL_DECODER, used by the static transform(ByteBuffer[]).
     */
    private static final JavascriptDecoder JAVASCRIPT_DECODER = new JavascriptDecoder(NULL_DECODER);


    public static ByteBuffer transform( ByteBuffer[] buffers )
    {
        return transform(JAVASCRIPT_DECODER, buffers);
    }


    public static ByteBuffer transform( IVariableDecoder decoder, ByteBuffer[] buffers )
    {
        // Copies the remaining bytes of every buffer, in order, into one array and moves each
        // buffer's position to its limit, so an escape split across two buffers is still decoded
        // as one.
        byte[] content = new byte[ByteBufferUtils.measureRemainingSize(buffers)];
        int offset = 0;
        for (ByteBuffer buffer : buffers)
        {
            int bytes_to_copy = buffer.remaining();
            buffer.get(content, offset, bytes_to_copy);
            offset += bytes_to_copy;
        }

        return ByteBuffer.wrap(decoder.capture(content, 0, content.length));
    }


    /**
     * Each call goes to the shared decoder; the single-buffer form wraps its argument in a
     * one-element array.
     */
    @Deprecated
    public static final Transform JAVASCRIPT_DECODER_TRANSFORM = new Transform()
    {
        public ByteBuffer transform( ByteBuffer[] original_buffers ) throws TransformationException
        {
            return JavascriptDecoder.transform(original_buffers);
        }


        public ByteBuffer transform( ByteBuffer buffer ) throws TransformationException
        {
            return transform(new ByteBuffer[]{buffer});
        }


        public String getName()
        {
            return TextFactory.getText("JavascriptDecoder.name");
        }
    };
}
