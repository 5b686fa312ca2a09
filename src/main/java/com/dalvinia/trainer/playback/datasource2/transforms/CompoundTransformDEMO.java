/*
 * Applies two or more transforms in sequence, feeding each output into the next.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

public class CompoundTransformDEMO implements Transform
{

    public CompoundTransformDEMO(Transform... transforms)
    {
        // A chain of fewer than two transforms is rejected, as is any null entry, which is
        // reported with its index. The array is stored as passed, without a copy.
        if (transforms.length <= 1)
        {
            throw new IllegalArgumentException("minimum 2 transforms required");
        }

        final int nidx = ArrayUtils.indexOf(transforms, null);
        if (nidx >= 0)
        {
            throw new IllegalArgumentException("null value at index " + nidx);
        }

        _transforms = transforms;
    }

    @Override
    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
    {
        // Only the first step sees the original buffers; each later step receives the single
        // buffer returned by the step before it. With three steps the result is
        // t2(t1(t0(source))).
        ByteBuffer result = _transforms[0].transform(source);
        int index = 1;
        while (index < _transforms.length)
        {
            result = _transforms[index].transform(result);
            index++;
        }
        return result;
    }

    @Override
    public ByteBuffer transform(ByteBuffer source) throws TransformationException
    {
        ByteBuffer result = _transforms[0].transform(source);
        int index = 1;
        while (index < _transforms.length)
        {
            result = _transforms[index].transform(result);
            index++;
        }
        return result;
    }

    @Override
    public String getName()
    {
        return "Compound Transform";
    }

    /**
     * Shared with the invertible subclass, which casts it back to its element type.
     */
    protected final Transform[] _transforms;
}
