/*
 * Reverses byte order, either of one buffer or of several buffers read one after another as if
 * joined.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public class ByteReverseTransformDEMO implements InvertableTransform
{
    @Override
    public ByteBuffer transform(ByteBuffer[] source)
    {
        final int size = ByteBufferUtils.measureRemainingSize(source);
        ByteBuffer result = ByteBuffer.allocate(size);
        // Bytes are written with absolute puts from the end backwards, so the result's position
        // stays 0 and it is ready to read. For inputs [1,2] and [3], size is 3 and the result is
        // [3,2,1].
        int index = size;

        for (ByteBuffer bb : source)
        {
            while (bb.hasRemaining())
            {
                result.put(--index, bb.get());
            }
        }

        // Once every byte is placed, index must have reached 0; if fewer bytes were read than were
        // measured, this exception is thrown.
        if (index != 0) throw new ConcurrentModificationException();

        return result;
    }

    @Override
    public ByteBuffer transform(ByteBuffer source)
    {
        int index = source.remaining();
        final int size = index;
        // Zero or one byte reads the same reversed, so the source itself is returned unconsumed.
        if (size <= 1) return source;

        ByteBuffer result = ByteBuffer.allocate(size);

        do
        {
            result.put(--index, source.get());
        }
        while (index > 0);

        return result;
    }

    @Override
    public String getName()
    {
        return "Byte Reverse";
    }

    @Override
    public Transform invert()
    {
        // Reversing twice restores the original order, so the transform is its own inverse.
        return this;
    }
}
