package com.dalvinia.monitoring.unix;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/** A data store to house infrequently used and allocated objects used by parsers with potentially multiple
 * data monitors within read and parsing methods.
 *
 */
final class IoDecoderCache
{
    /** Constructs a cache specifying all files can be opened based on the specified working directory.
     * @param working_directory a File representing a valid path that should be used to find files with relative paths
     */
    public IoDecoderCache(File working_directory) {
        // Kept for resolving relative file paths; it may be null.
        _working_directory = working_directory;
    }

    /** Expands the current content buffer creating a new buffer and copying data.
     * Clients should finish up using the current content buffer before calling this method.  Data already in
     * the buffer will be copied into the bigger space, which is sized using the pending data in the input buffer.
     * @return the newly allocated buffer (cached as the "current" content buffer)
     */
    CharBuffer increaseContentBufferCapacity() {
        // Flip bounds the copy to the chars already decoded. The new buffer is left positioned
        // after them, ready for more decoding.
        _content_buffer.flip(); // position to 0, limit to pre-input limit
        // At least doubles, or grows more if the pending bytes would decode to more chars.
        // Capacity 2048 with 10000 pending bytes at 1.0 chars per byte gives max(4096, 12048) =
        // 12048. The decoder and the transfer buffer must already exist.
        final CharBuffer bigger = CharBuffer.allocate(Math.max(_content_buffer.capacity()*2, _content_buffer.capacity() + Math.round(_decoder.averageCharsPerByte() * _transfer_buffer.remaining())));
        bigger.put(_content_buffer);
        _content_buffer = bigger;
        return _content_buffer;
    }

    /** Looks up the content buffer or creates one with the suggested initial capacity, clears a previously used allocated instance.
     * @return an empty buffer for decoded character content. */
    CharBuffer getFreshContentBuffer() {
        // One buffer is reused across reads. Clear only resets position and limit, so older chars
        // stay until they are overwritten.
        if (_content_buffer == null)
            _content_buffer = CharBuffer.allocate(SUGGESTED_INITIAL_BUFFER_SIZE);
        else
            _content_buffer.clear();
        return _content_buffer;
    }

    /** Looks up the byte buffer used to transfer raw channel data, creating one with the suggested initial capacity if needed. */
    ByteBuffer getTransferBuffer() {
        if (_transfer_buffer == null)
            _transfer_buffer = ByteBuffer.allocate(SUGGESTED_INITIAL_BUFFER_SIZE);
        return _transfer_buffer;
    }

    /** Looks up the CharsetDecoder for the JVM default charset.  Malformed and unmappable input is ignored.
     * @return the decoder instance applicable to the JVM */
    CharsetDecoder getContentDecoder() {
        // IGNORE drops undecodable bytes instead of throwing, so a stray byte shortens the text
        // rather than failing the read.
        if (_decoder == null)
            _decoder = Charset.defaultCharset().newDecoder()
                .onMalformedInput(CodingErrorAction.IGNORE)
                .onUnmappableCharacter(CodingErrorAction.IGNORE);
        return _decoder;
    }

    private CharsetDecoder _decoder = null;
    private CharBuffer _content_buffer = null;
    private ByteBuffer _transfer_buffer = null;
    final File _working_directory;

    /** The size of the buffer used to store buffered data from the channel, and the buffer used to store
     * the character representation of that data.
     */
    private static final int SUGGESTED_INITIAL_BUFFER_SIZE = 2048;
}
