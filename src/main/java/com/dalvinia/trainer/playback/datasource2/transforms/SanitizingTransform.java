package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

/**
 * An encoding that makes any value safe to place within a larger field; it accepts every input.
 */
public interface SanitizingTransform extends InvertableTransform
{
    @Override
    ByteBuffer transform(ByteBuffer[] source);

    @Override
    ByteBuffer transform(ByteBuffer source);

    /**
     * @return true if the output of transform is always already sanitized as this transform
     * would sanitize it.
     */
    boolean willProduceSanitizedResults(Transform transform);
}
