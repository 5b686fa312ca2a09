package com.aldelix.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ConcurrentModificationException;

/**
 * A collection of common ByteBuffer manipulations, such as zooming in, measuring size etc.
 *
 */
public class ByteBufferUtils extends BufferUtils
{
    // Converts the remaining ByteBuffer data to byte array (byte[])
    public static byte[] toByteArray(ByteBuffer buffer)
    {
        int size = buffer.remaining();
        // Returns the shared ByteArrayUtils.EMPTY_DATA instead of a new array, and leaves the
        // buffer untouched.
        if(size == 0) return ByteArrayUtils.EMPTY_DATA;

        byte[] content = new byte[size];
        // Advances the buffer's position to its limit.
        buffer.get(content);

        return content;
    }

    // Converts all the remaining data in several ByteBuffers to byte array (byte[])
    public static byte[] toByteArray(ByteBuffer... buffers)
    {
        // The total is measured before any buffer is read.
        int size = measureRemainingSize(buffers);
        if(size == 0) return ByteArrayUtils.EMPTY_DATA;

        byte[] content = new byte[size];
        int offset = 0;

        for(ByteBuffer bb : buffers)
            {
            int bsize = bb.remaining();
            bb.get(content, offset, bsize);
            offset += bsize;
            }

        // A shortfall means some buffer held fewer bytes when read than when the total was
        // measured.
        if(offset == content.length) return content;
        else                         throw new ConcurrentModificationException();
    }

    // Returns an independent copy of the given buffer, starting at its current position, with each of its remaining bytes and then with
    // the pointer at its first byte.
    public static ByteBuffer createCopy(ByteBuffer buffer)
    {
        ByteBuffer result = ByteBuffer.allocate(buffer.remaining());
        // put() advances the source buffer's position to its limit.
        result.put(buffer);
        // flip() makes the copy readable from index 0 up to the number of bytes copied.
        result.flip();

        return result;
    }

    // Puts all the remaining data in several ByteBuffers to one ByteBuffer
    public static ByteBuffer toByteBuffer(ByteBuffer... buffers)
    {
        // A single buffer is returned as is, not copied, so reads from the result move the
        // caller's buffer.
        if(buffers.length == 1) return buffers[0];

        ByteBuffer buf = ByteBuffer.allocate(measureRemainingSize(buffers));
        for(ByteBuffer bb : buffers)
            buf.put(bb);

        // rewind() is enough here: the capacity equals the total copied, so the limit already
        // marks the end of the data.
        buf.rewind();

        return buf;
    }

    /**
     * Decodes a read-only view, so the caller's position does not move.
     */
    public static CharSequence toString(ByteBuffer buffer)
    { return toString(Charset.defaultCharset(), buffer.asReadOnlyBuffer()); }

    // Converts a ByteBuffer to a CharSequence with the specified charset
    public static CharSequence toString(Charset charset, ByteBuffer buffer)
    { return charset.decode(buffer.asReadOnlyBuffer()); }

    public static CharSequence toString(ByteBuffer... buffers)
    { return toString(Charset.defaultCharset(), buffers); }

    // Decodes the remaining bytes of all the buffers; the given buffers themselves are not consumed,
    // since read-only views of them are decoded.
    public static CharSequence toString(Charset charset, ByteBuffer... buffers)
    {
        // REPLACE makes bad or unmappable bytes come out as replacement characters instead of
        // raising an exception.
        CharsetDecoder decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);

        // This is only a starting estimate plus 50 chars of slack. For example, 100 bytes at 1.0
        // char per byte give 150. Overflow is handled by makeRoom.
        CharBuffer buffer = CharBuffer.allocate(Math.round(decoder.averageCharsPerByte() * measureRemainingSize(buffers)) + 50);

        ByteBuffer carry = null;
        for(int i = 0; i < buffers.length; i++)
            {
            ByteBuffer bb = buffers[i].asReadOnlyBuffer();
            if(carry != null && carry.hasRemaining())
                bb = toByteBuffer(carry, bb);
            // Only the last buffer is passed as end of input. On overflow the output grows and
            // decoding resumes where bb stopped.
            while(decoder.decode(bb, buffer, i == buffers.length - 1).isOverflow())
                buffer = makeRoom(buffer);
            carry = bb;
            }

        // With no buffers at all, end of input must still be signalled before flush().
        if(buffers.length == 0)
            decoder.decode(ByteBuffer.allocate(0), buffer, true);

        // flush() writes any trailing chars the decoder still holds.
        while(decoder.flush(buffer).isOverflow())
            buffer = makeRoom(buffer);

        // The result is readable from 0 to the number of decoded chars.
        buffer.flip();

        return buffer;
    }

    /**
     * Doubles the capacity and keeps the chars written so far. The result is positioned after
     * them, ready for more output. Capacity is never 0 here because of the +50.
     */
    private static CharBuffer makeRoom(CharBuffer cb)
    {
        CharBuffer bigger = CharBuffer.allocate(cb.capacity() * 2);
        cb.flip();
        bigger.put(cb);

        return bigger;
    }

    /**
     * Returns the position where the specified byte was found or -1.
     * Starts from the current buffer position.
     */
    public static int positionOf(byte b, ByteBuffer content)
    {
        // Uses absolute get(), so the buffer's position is not changed.
        int lim = content.limit();

        for(int pos = content.position(); pos < lim; pos++)
            if(content.get(pos) == b) return pos;

        return -1;
    }

    /**
     * Returns the LAST position where the specified byte was found or -1.
     * Searches backwards from the buffer limit down to the current buffer position.
     */
    public static int lastPositionOf(byte b, ByteBuffer content)
    {
        int pos = content.position();
        // Only [position, limit) is searched.
        for (int p = (content.limit() - 1); p >= pos; p--)
            if (content.get(p) == b)
                return p;

        return -1;
    }

    /**
     * Looks for the byte in remaining data.
     * When the search is completed, the pointer will be after the needed byte.
     */
    public static boolean find(byte b, ByteBuffer content)
    {
        // When there is no match, the buffer is left at its limit.
        while(content.hasRemaining())
            if(content.get() == b) return true;

        return false;
    }

    /**
     * Checks whether the content at its current position matches the given byte sequence.
     * Consumes bytes from the content buffer while comparing; the sequence buffers are not changed.
     *
     * @param sequence byte sequence to compare with
     * @param content content to compare
     * @return true if the content matches the sequence, false otherwise
     */
    private static boolean readAndMatchToSequence(ByteBuffer[] sequence, ByteBuffer content)
    {
        // Content must hold at least as many remaining bytes as the sequence, otherwise get()
        // throws BufferUnderflowException. findInContent ensures this through last_pos.
        for(ByteBuffer buf : sequence)
            {
            final int l = buf.limit();
            int p = buf.position();
            while(p < l)
                if(buf.get(p++) != content.get()) return false;
            }

        return true;
    }

    /**
     * Looks for the first occurrence of the given sequence in the given content.
     * If found, the content position is left right after the sequence.
     *
     * @param value sequence to find
     * @param content buffer to search for
     *
     * @return true if the sequence was found in the content, false otherwise
     */
    public static boolean findInContent(ByteBuffer[] value, ByteBuffer content)
    {
        // For example, limit 10 and a 3-byte sequence make 7 the last start worth trying.
        int last_pos = content.limit() - measureRemainingSize(value); // it makes no sense to check 
        int pos = content.position();                                 // after this end
        while(pos <= last_pos)
            {
            if(readAndMatchToSequence(value, content))
                return true;
            // A failed match has moved the content position by a partial amount, so it is reset to
            // the next start.
            content.position(++pos);
            }

        return false;
    }

    /**
     * Checks if buffer begins with the given prefix.
     * Consumes the compared bytes from the buffer.
     *
     * @param buffer buffer to read 
     * @param prefix bytes expected at the beginning of the buffer
     * @return true if buffer begins with prefix, false otherwise
     */
    public static boolean checkBufferStartsWith(ByteBuffer buffer, byte[] prefix)
    {
        // On this early false, nothing is consumed. On a mismatch, the position is left just past
        // the differing byte.
        if(buffer.remaining() < prefix.length) return false;

        for(byte b : prefix)
            if(buffer.get() != b) return false;

        return true;
    }

    /**
     * Like checkBufferStartsWith, but the prefix may span several buffers and no position is
     * moved.
     */
    public static boolean startsWith(ByteBuffer[] content, byte[] prefix)
    {
        if(prefix.length == 0) return true;
        if(measureRemainingSize(content) < prefix.length) return false; // not enough characters at all
        
        int p = 0; // position in prefix array
        for(ByteBuffer bb : content)
        {
            int bpos = bb.position();
            final int end = bb.limit();
            while(bpos < end)
                {
                if(bb.get(bpos) != prefix[p]) return false;
                bpos++; p++;
                // Returns as soon as the last prefix byte matches, even in the middle of a buffer.
                if(p >= prefix.length) return true;
                }
        }

        return false;
    }

    /**
     * Returns a read-only ByteBuffer, including the bytes in the specified indices,
     * without copying anything.
     */
    public static ByteBuffer dice(ByteBuffer b, int begin, int end)
    {
        // begin and end are absolute indices into b. Only the read-only view moves, so b's own
        // position and limit are unchanged.
        b = b.asReadOnlyBuffer();
        b.position(begin);

        final ByteBuffer result = b.slice();
        // end - begin must not exceed the slice's capacity (b.limit() - begin), otherwise limit()
        // throws. For example, begin 4 and end 10 give 6 bytes, with index 0 = b[4].
        result.limit(end - begin);

        return result;
    }
}
