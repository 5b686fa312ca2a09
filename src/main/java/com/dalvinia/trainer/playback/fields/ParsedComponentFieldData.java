package com.dalvinia.trainer.playback.fields;

/**
 * Parsed binary field data made of named components.
 */
public interface ParsedComponentFieldData<F extends ParsedBinaryFieldData>
    extends ParsedCompositeFieldData<F>, ComponentFieldData<F>
{
}
