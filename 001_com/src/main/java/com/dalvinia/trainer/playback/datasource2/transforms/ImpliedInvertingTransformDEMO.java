/*
 * Presents the inverse of a wrapped invertible transform as a transform of its own. It asks
 * base.invert() again on every transform and getName call. Its own invert returns the base itself,
 * and its name adds " (implied)".
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

public class ImpliedInvertingTransformDEMO implements InvertableTransform
{
    public ImpliedInvertingTransformDEMO(InvertableTransform base)
    {
        super();
        if(base == null) throw new NullPointerException("base");
        _base_transform = base;
    }

    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
    {
        return _base_transform.invert().transform(source);
    }

    public ByteBuffer transform(ByteBuffer source) throws TransformationException
    {
        return _base_transform.invert().transform(source);
    }

    public Transform invert()
    {
        return _base_transform;
    }

    public String getName()
    {
        return _base_transform.invert().getName() + " (implied)";
    }

    private final InvertableTransform _base_transform;
}
