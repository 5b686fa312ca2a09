package com.dalvinia.blockdata;

import com.aldelix.io.MeteredInputStream;
import com.aldelix.net.StreamUtils;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.zip.DeflaterInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Decorator class to defer the decompression step until the data is actually
 * acquired from the backing source.
 */
public class DeflatedDataBlock
    extends FilteredDataBlock
    implements Serializable {
    /**
     * length is the uncompressed size, while the backing block holds the compressed bytes.
     */
    protected DeflatedDataBlock(DataBlock backing, int length) {
        super(backing);
        _length = length;
    }
    @Override
    public InputStream getInputStream() throws IOException {
        // Inflates on every call, so each stream decompresses from the start of the backing data.
        return new InflaterInputStream(getBacking().getInputStream());
    }
    @Override
    public int getInputLength() {
        return _length;
    }
    private final int _length;
    /**
     * Fully reads and closes {@code in}, compressing its data into a locally
     * defined buffer.
     * @param in the stream from which data is to be captured; must not be
     * {@code null}.
     * @param size_hint the expected buffer size
     * @throws IOException 
     * @return a block that contains the compressed input
     */
    public static DeflatedDataBlock copyAndCompress(InputStream in,
                                                    int size_hint)
        throws IOException {
        // Counts bytes drawn from in before compression, which gives the uncompressed length
        // recorded in the block. size_hint sizes the buffer for the compressed output.
        MeteredInputStream mis = new MeteredInputStream(in);
        ByteArrayBuffer content =
                StreamUtils.readAndClose(size_hint,
                                         new DeflaterInputStream(mis));
        return new DeflatedDataBlock(new ByteArrayBufferBlock(content), (int)mis.getBytesRead());
    }
    private static final long serialVersionUID = -7980897963097933028L;
}
