package com.aldelix.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ConcurrentModificationException;

/**
 * Utility class for converting byte buffer arrays and searching data in them.
 */
public class ByteBufferUtils extends BufferUtils {

    /**
     * Consumes the buffer, leaving its position at the limit. Empty input returns the shared
     * EMPTY_DATA array, not a new one.
     */
    public static byte[] toByteArray(ByteBuffer buffer) {
        int size = buffer.remaining();
        if (size == 0)
            return (ByteArrayUtils.EMPTY_DATA);
        byte[] content = new byte[size];
        buffer.get(content);
        return (content);
    }

    /**
     * Converts all remaining content of {@link ByteBuffer}s to an array of bytes.
     *
     * @throws ConcurrentModificationException if {@link ByteBuffer}s change while copying data.
     */
    public static byte[] toByteArray(ByteBuffer... buffers) {
        // The array is sized before copying, and every buffer is then drained in order.
        int size = measureRemainingSize(buffers);
        if (size == 0)
            return (ByteArrayUtils.EMPTY_DATA);
        byte[] content = new byte[size];
        int offset = 0;
        for (ByteBuffer bb : buffers) {
            int bsize = bb.remaining();
            bb.get(content, offset, bsize);
            offset += bsize;
        }
        if (offset != content.length) // detect concurrent modifications
            throw (new ConcurrentModificationException());
        return (content);
    }

    /**
     * Creates a partial copy of the specified buffer for later use.
     */
    public static ByteBuffer createCopy(ByteBuffer buffer) {
        // Only the remaining bytes are copied, and the source is drained. The flip makes the copy
        // readable from 0 to its size.
        ByteBuffer result = ByteBuffer.allocate(buffer.remaining());
        result.put(buffer);
        result.flip();
        return (result);
    }

    public static ByteBuffer toByteBuffer(ByteBuffer... buffers) {
        // A single buffer is returned itself, uncopied and with its position untouched. Several
        // buffers are all drained into a new one.
        if (buffers.length == 1)
            return (buffers[0]);
        ByteBuffer buf = ByteBuffer.allocate(measureRemainingSize(buffers));
        for (ByteBuffer bb : buffers)
            buf.put(bb);
        // rewind suffices because the new buffer was sized exactly, so its limit already equals
        // the copied total.
        buf.rewind();
        return (buf);
    }

    /**
     * Uses the default character set to convert the specified buffer into a string.
     *
     * @param buffer Specified buffer.
     *
     * @return CharBuffer decoded from the data.
     *
     * @see Charset#defaultCharset()
     */
    public static CharSequence toString(ByteBuffer buffer) {
        return (toString(Charset.defaultCharset(), buffer.asReadOnlyBuffer()));
    }

    /**
     * Decodes the specified buffer to a character sequence using the specified character set.
     *
     * @param charset Character set to use for decoding.
     * @param buffer  Specified buffer.
     *
     * @return CharBuffer decoded from the data.
     */
    public static CharSequence toString(Charset charset, ByteBuffer buffer) {
        // Decoding a read-only duplicate leaves the caller's position and limit unchanged.
        return (charset.decode(buffer.asReadOnlyBuffer()));
    }

    /**
     * Uses the default character set to convert the specified buffer into a string.
     *
     * @param buffers Specified buffer.
     *
     * @return CharBuffer decoded from the data.
     *
     * @see Charset#defaultCharset()
     */
    public static CharSequence toString(ByteBuffer... buffers) {
        return (toString(Charset.defaultCharset(), buffers));
    }

    /**
     * Decodes the ByteBuffers to a character sequence using the specified character set.
     *
     * @param charset Character set to use for decoding.
     * @param buffers Specified buffer.
     *
     * @return CharBuffer decoded from the data.
     */
    public static CharSequence toString(Charset charset, ByteBuffer... buffers) {
        // Malformed or unmappable bytes become replacement characters instead of raising an error.
        CharsetDecoder decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // The starting capacity is an estimate plus 50 chars of slack. For example, 100 bytes at
        // 1.0 chars per byte gives 150.
        CharBuffer buffer = CharBuffer
                .allocate(Math.round(decoder.averageCharsPerByte() * measureRemainingSize(buffers)) + 50);
        ByteBuffer carry = null;
        for (int i = 0; i < buffers.length; ++i) {
            ByteBuffer bb = buffers[i].asReadOnlyBuffer();
            if (carry != null && carry.hasRemaining())
                bb = toByteBuffer(carry, bb);
            // Overflow means the output is full: grow it and decode again from where this input
            // stopped. endOfInput is true only for the last buffer.
            while (decoder.decode(bb, buffer, i == buffers.length - 1).isOverflow())
                buffer = makeRoom(buffer);
            carry = bb;
        }
        // With no buffers at all, end of input must still be signalled before flush.
        if (buffers.length == 0)
            decoder.decode(ByteBuffer.allocate(0), buffer, true);
        // flush must follow the final decode to emit pending output, and it can overflow too.
        while (decoder.flush(buffer).isOverflow())
            buffer = makeRoom(buffer);
        buffer.flip();
        return (buffer);
    }

    /**
     * The old buffer is flipped so only written chars are copied. The new buffer is left
     * positioned after them, ready for more writes.
     */
    private static CharBuffer makeRoom(CharBuffer cb) {
        CharBuffer bigger = CharBuffer.allocate(cb.capacity() * 2);
        cb.flip();
        bigger.put(cb);
        return bigger;
    }

    /**
     * Uses absolute gets, so content's position is unchanged. The result is an absolute index, not
     * an offset from the position.
     */
    public static int positionOf(byte value, ByteBuffer content) {
        int lim = content.limit();
        for (int pos = content.position(); pos < lim; ++pos)
            if (content.get(pos) == value)
                return (pos);
        return (-1);
    }

    /**
     * Scans backward from limit - 1 down to the position, using absolute gets.
     */
    public static int lastPositionOf(byte value, ByteBuffer content) {
        int pos = content.position();
        for (int p = content.limit() - 1; p >= pos; --p)
            if (content.get(p) == value)
                return (p);
        return (-1);
    }

    /**
     * Uses relative reads: after a hit the position is just past the match, and after a miss it is
     * at the limit.
     */
    public static boolean find(byte value, ByteBuffer content) {
        while (content.hasRemaining())
            if (content.get() == value)
                return (true);
        return (false);
    }

    /**
     * Pattern bytes are read absolutely and content relatively. Content advances by the matched
     * bytes plus the first mismatching one.
     */
    private static boolean readAndMatchToSequence(ByteBuffer[] sequence, ByteBuffer content) {
        for (ByteBuffer buf : sequence) {
            int limit = buf.limit();
            for (int pos = buf.position(); pos < limit; ++pos)
                if (buf.get(pos) != content.get())
                    return (false);
        }
        return (true);
    }

    public static boolean findInContent(ByteBuffer[] value, ByteBuffer content) {
        // The last start index where the whole pattern still fits; for example, limit 10 and a
        // 3-byte pattern give 7.
        int last_pos = content.limit() - measureRemainingSize(value);
        int pos = content.position();
        while (pos <= last_pos) {
            if (readAndMatchToSequence(value, content))
                return (true);
            // Resets content to the next start, undoing the reads of the failed comparison. On
            // success the position stays just past the match.
            content.position(++pos);
        }
        return (false);
    }

    /**
     * Tests if this buffer starts with the byte sequence.
     *
     * @param buffer The buffer being tested.
     * @param prefix The prefix expected.
     *
     * @return <tt>true</tt> if, and only if, the byte sequence
     * occurs as a prefix of the buffer; <tt>false</tt>
     * otherwise.
     */
    public static boolean checkBufferStartsWith(ByteBuffer buffer, byte[] prefix) {
        // Reads are relative, so the buffer advances past every byte compared, including the first
        // mismatch.
        if (buffer.remaining() < prefix.length)
            return (false);
        for (byte expected : prefix)
            if (buffer.get() != expected)
                return (false);
        return (true);
    }

    /**
     * Tests if this buffer starts with the byte sequence.
     *
     * @param content Set of buffers to be tested.
     * @param prefix  The prefix expected.
     *
     * @return <tt>true</tt> if, and only if, the byte sequence
     * occurs as a prefix of all {@linkplain Buffer}s; <tt>false</tt>
     * otherwise.
     */
    public static boolean startsWith(ByteBuffer[] content, byte[] prefix) {
        // Reads are absolute, so positions are unchanged. The prefix may span several buffers.
        if (prefix.length == 0)
            return (true);
        if (measureRemainingSize(content) < prefix.length)
            return (false);
        int p = 0;
        for (ByteBuffer bb : content) {
            int bpos = bb.position();
            for (int end = bb.limit(); bpos < end; ++bpos) {
                if (bb.get(bpos) != prefix[p++])
                    return (false);
                if (p >= prefix.length)
                    return (true);
            }
        }
        return (false);
    }

    /**
     * Provides a subsequence of the specified {@link ByteBuffer} sharing the contents of the original buffer.
     *
     * @param b     The buffer to dice.
     * @param begin Offset of the beginning of the subsequence (inclusive).
     * @param end   Offset of the end of the subsequence (exclusive).
     *
     * @return A read-only subsequence of the original buffer.
     */
    public static ByteBuffer dice(ByteBuffer b, int begin, int end) {
        // begin and end are absolute indexes in b. Working on a duplicate leaves b's position
        // untouched. Example: begin 4 and end 10 give a 6-byte view starting at byte 4.
        b = b.asReadOnlyBuffer();
        b.position(begin);
        ByteBuffer result = b.slice();
        result.limit(end - begin);
        return (result);
    }
}
