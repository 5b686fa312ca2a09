package com.dalvinia.trainer.playback.fields;

/**
 * Parsed binary field data made of a delimited list of fields.
 */
public interface BinaryListFieldData<F extends ParsedBinaryFieldData>
    extends ParsedCompositeFieldData<F>, ListFieldData<F>
{
}
