package com.dalvinia.trainer.playback.fields;

/**
 * A field whose contents are well-described by other fields
 *
 * @param <F> the child type
 */
public interface ParsedCompositeFieldData<F extends ParsedBinaryFieldData>
	extends ParsedBinaryFieldData, CompositeFieldData<F>
{
}
