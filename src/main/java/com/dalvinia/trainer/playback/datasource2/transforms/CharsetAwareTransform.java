package com.dalvinia.trainer.playback.datasource2.transforms;

/**
 * A transform whose output is text in a known character set.
 */
public interface CharsetAwareTransform extends InvertableTransform
{
    /**
     * @return the name of the character set of the output.
     */
    String getOutputCharsetEncoding();
}
