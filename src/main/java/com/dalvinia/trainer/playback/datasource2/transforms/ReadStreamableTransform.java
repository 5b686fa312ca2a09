package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * A transform (typically a decoder) that can produce its output one byte at a time.
 */
public interface ReadStreamableTransform extends Transform
{
    /**
     * Reads as much of source as makes up one output byte, and returns that byte.
     * @throws BufferUnderflowException if source ends before a whole output byte
     * @throws TransformationException if source does not hold a valid input
     */
    byte readOneByte(ByteBuffer source) throws BufferUnderflowException, TransformationException;
}
