package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.HexValueParser;

import java.nio.ByteBuffer;

public class ChunkParser {

    public ChunkParser() {
        reset();
    }

    /**
     * Sets the ContentParser that receives the chunk data.
     *
     * @param parser The ContentParser to feed.
     */
    public void setContentParser(ContentParser parser) {
        _content_parser = parser;
    }

    /**
     * Gets the ContentParser this instance is parsing data for.
     * @return The ContentParser this instance is parsing data for.
     */
    public ContentParser getContentParser() {
        return _content_parser;
    }

    /**
     * Sets the buffer used for chunk metadata. When null is given, a buffer is
     * allocated lazily and cleared after every chunk.
     *
     * @param buf ByteArrayBuffer to use for chunk metadata and optionally chunk data
     */
    public void setChunkBuffer(ByteArrayBuffer buf) {
        _clear_chunk_buffer = (buf == null) ? true : false;
        _chunk_buffer = buf;
    }

    /**
     * @return The internal ByteArrayBuffer that is (or may be) used to
     * store this chunk's data in addition to any supporting metadata.
     */
    public ByteArrayBuffer peekChunkBuffer() {
        return _chunk_buffer;
    }

    public void reset() {
        _chunk_size = -1;
        _chunk_bytes_read = 0;
        _chunk_size_token_start = -1;
        _chunk_complete = false;
        _chunk_terminators_read = 0;
        _term_detector.reset();

        if(_clear_chunk_buffer && _chunk_buffer != null) {
            _chunk_buffer.clear();
        }
    }

    public void parseData(ByteBuffer buffer) throws ParsingException {

        if(_chunk_size == -1) {
            readChunkSize(buffer);
        }

        if(_chunk_size > 0) {
            readChunkData(buffer);
            if(_chunk_bytes_read == _chunk_size) {
                readChunkTerminators(buffer);
            }
        }
    }

    /**
     * readChunkSize() is only expected to read metadata, using the state
     * of _chunk_size to determine whether to parse the data.
     * @param buffer
     * @throws ParsingException
     */
    private void readChunkSize(ByteBuffer buffer) throws ParsingException {
        // If necessary, lazily initialize the Buffer (this is useful if
        // the user doesn't always want to maintain an extra data buffer
        // and doesn't mind losing the chunk terminators).
        if(_chunk_buffer == null) {
            _chunk_buffer = new ByteArrayBuffer(20);
        }

        if(_chunk_size_token_start == -1) {
            _chunk_size_token_start = _chunk_buffer.getDataLength();
        }
        while(buffer.hasRemaining()) {
            byte b = buffer.get();
            if(_term_detector.isTerminatorDetected(b)) {
                // If the last byte is just a special/extra terminating byte,
                // don't add it to the chunk buffer.
                if(_term_detector.isLastByteExtra() == false) {
                    _chunk_buffer.addByte(b);
                }

                // We've found the line terminator. Store off the new _chunk size.
                int chunk_size_length;
                for (chunk_size_length = 0; Character.isLetterOrDigit((char) _chunk_buffer
                    .getByte(_chunk_size_token_start + chunk_size_length)); chunk_size_length++);

                try {
                    _chunk_size = HexValueParser.parseHexBytes(_chunk_buffer.peekByteArray(),
                            _chunk_size_token_start, chunk_size_length);
                    if(_chunk_size == 0) {
                        _chunk_complete = true; // Since no trailer data was included
                    }
                } catch(NumberFormatException ex) {
                    String badchunk= _chunk_buffer.toString();
                    ParsingException pe = new ParsingException("Unable to determine chunk size from '"
                            + badchunk.substring(_chunk_size_token_start, _chunk_size_token_start + chunk_size_length)
                            + "' in: " + badchunk);
                    pe.initCause(ex);
                    throw pe;
                }

                _chunk_bytes_read = 0;

                if(_term_detector.isLastByteExtra()) {
                    buffer.position(buffer.position() - 1);
                }

                // Just to be nice, clear the metadata (unless we're tracking raw chunk
                // data for some reason).
                if(_clear_chunk_buffer) {
                    _chunk_buffer.clear();
                }

                _content_parser.suggestRawContentSize(_content_parser.getRawContentLength() + _chunk_size);

                return;
            } else {
                _chunk_buffer.addByte(b);
            }
        }
    }

    /**
     * readChunkData() is only expected to read data, using the state
     * of _chunk_bytes_read to determine whether to parse the data.
     * @param buffer
     * @throws ParsingException
     */
    private void readChunkData(ByteBuffer buffer) throws ParsingException {
        int chunk_bytes_remaining = _chunk_size - _chunk_bytes_read;
        if(chunk_bytes_remaining == 0)
            return;

        // Force the ByteBuffer read limit to be the chunk size/boundary. This will ensure that
        // the input data size matches the expected chunk length and allows the content parser to
        // accurately report the estimated data left in the response body.
        int lim = buffer.limit();
        if(buffer.remaining() > chunk_bytes_remaining)
            buffer.limit(buffer.position() + chunk_bytes_remaining);
        _chunk_bytes_read+= buffer.remaining();

        _content_parser.parseData(buffer);
        buffer.limit(lim);
    }

    private void readChunkTerminators(ByteBuffer buffer) {

        // Reads up to two line terminator bytes following the chunk data.

        while(_chunk_terminators_read < 2 && buffer.hasRemaining()) {
            byte b = buffer.get();

            // If we hit a line terminator and haven't read 2 terminators yet, just note it and continue:
            if(ByteUtils.isLineTerminator(b))
            {
                if(_chunk_terminators_read == 1) {
                    // A repeated terminator (such as "\r\r") belongs to the next line,
                    // so push it back and finish the chunk.
                    if(b == _first_chunk_terminator) {
                        buffer.position(buffer.position() - 1);
                        _chunk_complete = true;
                        return;
                    }
                } else {
                    _first_chunk_terminator = b;
                }

                _chunk_terminators_read++;
            } else {
                // Hit a non-terminator byte; push it back and finish the chunk
                buffer.position(buffer.position() - 1);
                _chunk_complete = true;
                return;
            }

            _chunk_buffer.addByte(b);
            if(_chunk_terminators_read == 2) {
                _chunk_complete = true;
                return;
            }
        }
    }

    public int getChunkSize() {
        return _chunk_size;
    }

    public boolean isComplete() {
        return _chunk_complete;
    }

    public int estimateRemainingBytes() {
        if(_chunk_size > 0 && !_chunk_complete) {
            return _chunk_size - _chunk_bytes_read;
        } else {
            return -3;
        }
    }


    private int                 _chunk_size;
    private int                 _chunk_bytes_read;
    private int                 _chunk_size_token_start;
    private short               _chunk_terminators_read;
    private boolean             _chunk_complete;
    private byte                _first_chunk_terminator;
    private TerminationDetector _term_detector = new TerminationDetector();
    private ContentParser _content_parser = null;
    private ByteArrayBuffer _chunk_buffer = null;
    private boolean _clear_chunk_buffer = true;
}
