package com.dalvinia.trainer.playback.datasource2.transforms;

/**
 * A transform (typically an encoder) whose output size for any input can be measured without
 * transforming, so the output of a part of the input can be located.
 */
public interface WriteStreamableTransform extends StreamableTransform
{
}
