package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

/**
 * Turns a byte sequence into another one, such as an encoding, a decoding or a digest.
 */
public interface Transform
{
    /**
     * Transforms the remaining bytes of all buffers, in order, as one input.
     */
    ByteBuffer transform(ByteBuffer[] source) throws TransformationException;

    /**
     * Transforms the remaining bytes of the buffer.
     */
    ByteBuffer transform(ByteBuffer source) throws TransformationException;

    /**
     * @return the name shown to the user.
     */
    String getName();
}
