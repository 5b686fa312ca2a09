package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A transform with an inverse: the inverse's output for this transform's output is the input.
 */
public interface InvertableTransform extends Transform
{
    /**
     * @return the transform that undoes this one.
     */
    Transform invert();
}
