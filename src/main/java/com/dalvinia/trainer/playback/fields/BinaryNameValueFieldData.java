package com.dalvinia.trainer.playback.fields;

/**
 * Parsed binary field data made of a name and a value.
 */
public interface BinaryNameValueFieldData<F extends ParsedBinaryFieldData>
    extends ParsedComponentFieldData<F>, NameValueFieldData<F>
{
}
