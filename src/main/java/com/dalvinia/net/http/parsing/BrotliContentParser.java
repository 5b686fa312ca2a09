package com.dalvinia.net.http.parsing;

import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.brotli.dec.BrotliInputStream;

/**
 * BrotliContentParser handles Brotli compressed HTTP content (Content-Encoding: br).
 * It accumulates the compressed data and decompresses it into the content buffer
 * when the complete body is received or the content buffer is requested.
 */
public class BrotliContentParser extends ContentSavingParser {

    public BrotliContentParser() {
        super();
    }

    @Override
    public void reset() {
        super.reset();
        _raw_content_len = 0;
        _accumulated_compressed = null;
    }

    @Override
    public int getRawContentLength() {
        return _raw_content_len;
    }

    /**
     * Parse body data without knowing if it's complete.
     * Buffers the compressed data for later decompression.
     */
    @Override
    public void parseData(ByteBuffer buffer) throws ParsingException {
        accumulateCompressedData(buffer);
    }

    /**
     * Parse body data with knowledge of whether it's complete.
     * When complete, decompresses the accumulated data.
     */
    @Override
    public void parseData(ByteBuffer buffer, boolean end_of_body) throws ParsingException {
        accumulateCompressedData(buffer);

        if(end_of_body) {
            decompressAccumulatedData();
        }
    }

    /**
     * Returns the decompressed content buffer, first decompressing any
     * data that is still pending.
     */
    @Override
    public ByteArrayBuffer peekContentBuffer() {
        // Ensure decompression has happened
        if(_accumulated_compressed != null && _accumulated_compressed.size() > 0) {
            try {
                decompressAccumulatedData();
            } catch(ParsingException e) {
                throw new RuntimeException("Failed to decompress Brotli content", e);
            }
        }
        return super.peekContentBuffer();
    }

    /**
     * Similar to peekContentBuffer() but takes ownership of the buffer.
     */
    @Override
    public ByteArrayBuffer takeContentBuffer() {
        // Ensure decompression has happened
        if(_accumulated_compressed != null && _accumulated_compressed.size() > 0) {
            try {
                decompressAccumulatedData();
            } catch(ParsingException e) {
                throw new RuntimeException("Failed to decompress Brotli content", e);
            }
        }
        return super.takeContentBuffer();
    }

    /**
     * Accumulate compressed data as it arrives from the network.
     */
    private void accumulateCompressedData(ByteBuffer buffer) {
        if(!buffer.hasRemaining()) {
            return;
        }

        // Lazy-initialize the byte buffer for accumulation
        if(_accumulated_compressed == null) {
            _accumulated_compressed = new ByteArrayOutputStream(buffer.remaining());
        }

        // Copy data from ByteBuffer to our accumulation buffer
        byte[] data;
        int offset;
        int length;

        if(buffer.hasArray()) {
            data = buffer.array();
            offset = buffer.arrayOffset() + buffer.position();
            length = buffer.remaining();
            buffer.position(buffer.limit());
        } else {
            // DirectByteBuffer case - extract bytes
            length = buffer.remaining();
            data = new byte[length];
            offset = 0;
            buffer.get(data);
        }

        _accumulated_compressed.write(data, offset, length);
        _raw_content_len += length;
    }

    /**
     * Decompress all accumulated data using Brotli and store in _content_buffer.
     */
    private void decompressAccumulatedData() throws ParsingException {
        if(_accumulated_compressed == null || _accumulated_compressed.size() == 0) {
            return;
        }

        // Lazy-allocate the decompression buffer
        if(_decompression_buffer == null) {
            _decompression_buffer = new byte[DEFAULT_BUFFER_SIZE];
        }

        // Get the accumulated compressed data as a byte array
        byte[] compressed = _accumulated_compressed.toByteArray();
        _accumulated_compressed = null; // Free memory

        // Create Brotli decompressor stream
        ByteArrayInputStream compressedInput = new ByteArrayInputStream(compressed);
        BrotliInputStream brotliStream = null;

        try {
            brotliStream = new BrotliInputStream(compressedInput);

            int bytesRead;
            while((bytesRead = brotliStream.read(_decompression_buffer)) != -1) {
                // Append decompressed data to _content_buffer
                int currentLen = _content_buffer.getDataLength();

                // Ensure we have room (ensureAvailableRoom should handle expansion)
                if(_content_buffer.isFull() || _content_buffer.peekByteArray().length < currentLen + bytesRead) {
                    _content_buffer.ensureAvailableRoom(bytesRead);
                }

                // Copy decompressed data to content buffer
                byte[] data = _content_buffer.peekByteArray();
                currentLen = _content_buffer.getDataLength();
                System.arraycopy(_decompression_buffer, 0, data, currentLen, bytesRead);
                _content_buffer.wrap(data, currentLen + bytesRead);
            }
        } catch(IOException e) {
            ParsingException pe = new ParsingException("Brotli decompression failed: " + e.getMessage());
            pe.initCause(e);
            throw pe;
        } finally {
            if(brotliStream != null) {
                try {
                    brotliStream.close();
                } catch(IOException e) {
                    // Ignore close error
                }
            }
        }
    }

    private static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    private int _raw_content_len = 0;
    private byte[] _decompression_buffer = null;
    private ByteArrayOutputStream _accumulated_compressed = null;
}
