package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * Marks a transform that accepts any input bytes, so it never fails on the form of its input.
 */
public interface ArbitraryDataTransform extends Transform
{
}
