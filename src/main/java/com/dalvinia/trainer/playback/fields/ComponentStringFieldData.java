package com.dalvinia.trainer.playback.fields;

/**
 * Parsed text field data made of named components.
 */
public interface ComponentStringFieldData<F extends ParsedStringFieldData>
    extends ParsedStringFieldData, ComponentFieldData<F>
{
}
