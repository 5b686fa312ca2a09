/*
 * Wraps an invertible transform and acts as its inverse. Both transform forms and the name call
 * base.invert() on every use, while invert() returns the base itself.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

public class ImpliedInvertingTransformDEMO implements InvertableTransform
{
    private final InvertableTransform _base_transform;


    public ImpliedInvertingTransformDEMO(InvertableTransform base) {
        // A null base is rejected here rather than on first use.
        if (base == null)
            throw new NullPointerException("base");

        _base_transform = base;
    }


    public ByteBuffer transform(ByteBuffer[] source) throws TransformationException {
        return _base_transform.invert().transform(source);
    }


    public ByteBuffer transform(ByteBuffer source) throws TransformationException {
        return _base_transform.invert().transform(source);
    }


    public Transform invert() {
        return _base_transform;
    }


    public String getName() {
        // The inverse's name with " (implied)" added, which marks this object as derived from the
        // base.
        return _base_transform.invert().getName() + " (implied)";
    }
}
