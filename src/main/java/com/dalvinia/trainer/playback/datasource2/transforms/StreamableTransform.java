package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;

/**
 * The output size depends only on the input size, so callers can size buffers before transforming.
 */
public interface StreamableTransform extends InvertableTransform
{
	/**
	 * A <code>StreamableTransform</code> knows in advance the size of its
	 * transformed result based on the size of the input buffer.
	 * 
	 * @param a_buffer
	 *            A buffer whose transformed size is to be determined.
	 * @return The number of bytes the output of the transform of the given
	 *         buffer will contain.
	 */
	public int measureTransformedSize(ByteBuffer a_buffer);
}
