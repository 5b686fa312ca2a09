package com.dalvinia.blockdata;

import com.aldelix.util.ByteArrayUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * <p>An in-memory implementation that retains only a single copy of its data.
 * The current implementation makes no attempt to copy its data, but the
 * offset and length are fixed.</p>
 */
public class ByteArrayDataBlock implements BufferedDataBlock, Serializable {
    /**
     * @throws NullPointerException if {@code buffer} is {@code null}
     */
    public ByteArrayDataBlock(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }
    /**
     * @param buffer the data to translate; cannot be {@code null}
     * @param off the offset of data within {@code buffer}
     * @param len the length of data within {@code buffer}
     * @throws NullPointerException if {@code buffer} is {@code null}
     * @throws IllegalArgumentException if {@code len} exceeds the {@code buffer}
     * size based on the given offset, or {@code off} is negative
     */
    public ByteArrayDataBlock(byte[] buffer,
                              int off,
                              int len) {
         // off + len must fit in the array. For example, off 10 and len 95 on a 100-byte array
         // give 105, which is rejected.
         if (off < 0 || buffer.length < off + len) {
            throw new IllegalArgumentException();
        }
        _buffer = buffer;
        _offset = off;
        _length = len;
    }
    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(_buffer,
                                        _offset,
                                        _length);
    }
    @Override
    public int getInputLength() {
        return _length;
    }
    @Override
    public DataBlock compact() {
        // discard if empty
        if (_length == 0) {
            // All empty blocks collapse to the shared EMPTY_BLOCK.
            return EMPTY_BLOCK;
        }
        // already compact
        if (_offset == 0 && _length == _buffer.length) {
            // A block covering the whole array is returned as is. Otherwise only the slice is
            // copied, so off 10 and len 20 of a 100-byte array give a new 20-byte block.
            return this;
        }
        // compact the data
        return new ByteArrayDataBlock(ByteArrayUtils.
                                          copy(_buffer,
                                          _offset,
                                          _length));
    }
    @Override
    public ByteBuffer getBuffer() {
        // The returned buffer shares _buffer, with position _offset and limit _offset + _length.
        // Writes through it change this block.
        return ByteBuffer.wrap(_buffer, _offset, _length);
    }
    public static final ByteArrayDataBlock EMPTY_BLOCK =
            new ByteArrayDataBlock(ByteArrayUtils.EMPTY_DATA);
    private final byte[] _buffer;
    private final int _offset;
    private final int _length;
    private static final long serialVersionUID = 2242962902641383167L;
}
