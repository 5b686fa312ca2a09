/*
 * Presents a ByteArrayBuffer as a data block by reading its backing array directly through
 * peekByteArray, with views limited to getDataLength bytes. The input streams and the ByteBuffer
 * share that array. compact first has the buffer compact itself and then wraps the resulting array
 * in a ByteArrayDataBlock. When the buffer or its array is missing, each method falls back to
 * empty data.
 */
package com.dalvinia.blockdata;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * An in-memory implementation that retains only a single copy of its data.
 * <p>The wrapped buffer is not copied, so its contents are not protected
 * from outside changes.</p>
 */
public class ByteArrayBufferBlock implements BufferedDataBlock, Serializable {
    /**
     * @throws NullPointerException if {@code buf} is {@code null}
     */
    public ByteArrayBufferBlock(ByteArrayBuffer buf) {
        if (buf == null) {
            throw new NullPointerException();
        }
        _buffer = buf;
    }
    /**
     * Null buffer or null array gives a stream over empty data with length 0; otherwise the stream
     * length is min(dataLength, limit), e.g. data length 10 with limit 4 gives 4 bytes.
     */
    public static ByteArrayInputStream getInputStream(ByteArrayBuffer buffer,
                                                      int offset,
                                                      int limit) {
        byte[] buf = null;
        int len = 0;

        if (buffer != null) {
            buf = buffer.peekByteArray();
            len = buffer.getDataLength();
        }
        if (buf == null) {
            buf = ByteArrayUtils.EMPTY_DATA;
        }
        return new ByteArrayInputStream(buf,
                                        offset,
                                        Math.min(len, limit));
    }
    public static ByteArrayInputStream getInputStream(ByteArrayBuffer buffer) {
        // Integer.MAX_VALUE as the limit means the full data length is used, starting at offset 0.
        return getInputStream(buffer, 0, Integer.MAX_VALUE);
    }
    @Override
    public InputStream getInputStream() {
        return getInputStream(_buffer);
    }
    @Override
    public int getInputLength() {
        if (_buffer == null) {
            return 0;
        }
        return _buffer.getDataLength();
    }
    @Override
    public DataBlock compact() {
        byte[] buf = null;
        if (_buffer != null) {
            // The array is peeked only after compaction and is wrapped whole by
            // ByteArrayDataBlock's full-array constructor.
            _buffer.compact();
            buf = _buffer.peekByteArray();
        }
        if (buf == null) {
            buf = ByteArrayUtils.EMPTY_DATA;
        }
        return new ByteArrayDataBlock(buf);
    }
    @Override
    public ByteBuffer getBuffer() {
        byte[] buf = null;
        if (_buffer != null) {
            buf = _buffer.peekByteArray();
        }
        if (buf == null) {
            return ByteBuffer.wrap(ByteArrayUtils.EMPTY_DATA);
        }
        // Only the data part of the array is visible: a 16-byte array holding 5 bytes gives a
        // buffer with position 0 and limit 5.
        return ByteBuffer.wrap(buf, 0, _buffer.getDataLength());
    }
    private final ByteArrayBuffer _buffer;
    private static final long serialVersionUID = -471104386335160299L;
}
