package com.dalvinia.blockdata;

import com.aldelix.io.ByteArrayBufferOutputStream;

import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Collects deflated output in an in-memory buffer. close finishes the stream and builds a
 * DeflatedDataBlock over the compressed bytes, recording the uncompressed input count, and
 * getBlock works only after that.
 */
public class DeflatedDataBlockWriter extends DeflaterOutputStream {
    @SuppressWarnings("deprecation")
    public DeflatedDataBlockWriter(int hint) {
        super(new ByteArrayBufferOutputStream(hint));
    }
    @Override
    public void close() throws IOException {
        int len = 0;
        // The input count is read before super.close, which ends the default deflater; the null
        // check makes a second close keep the first block.
        if (_block == null) {
            len = def.getTotalIn();
        }
        super.close();
        if (_block == null) {
            _block = new DeflatedDataBlock(new ByteArrayBufferBlock(((ByteArrayBufferOutputStream)out).getBuffer()),
                                           len);
        }
    }
    public DeflatedDataBlock getBlock() {
        if (_block == null) {
            throw new IllegalStateException("not closed");
        }
        return _block;
    }
    private DeflatedDataBlock _block = null;
}
