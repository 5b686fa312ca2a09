package com.dalvinia.blockdata;

import java.nio.ByteBuffer;

/**
 * A data block whose bytes are in memory and can be viewed directly.
 */
public interface BufferedDataBlock extends DataBlock
{
	/** A view of the data from its first to its last byte; it shares the block's storage. */
	ByteBuffer getBuffer();
}
