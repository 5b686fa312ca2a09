package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;

/**
 * A transform with variants (such as upper or lower case hex digits) that can pick the variant
 * which produced a given output.
 */
public interface AdaptableTransform extends InvertableTransform
{
    /**
     * @param output a value this transform (or a variant of it) produced
     * @return the variant that produces output of this form
     * @throws TransformationException if no variant can produce output
     */
    InvertableTransform adaptToOutput(ByteBuffer output) throws TransformationException;
}
