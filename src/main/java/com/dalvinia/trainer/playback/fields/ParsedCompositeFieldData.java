package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

/**
 * A field whose contents are well-described by other fields
 *
 * @param <F> the child type
 */
public interface ParsedCompositeFieldData<F extends ParsedBinaryFieldData>
	extends ParsedBinaryFieldData, CompositeFieldData<F>
{
	/**
	 * @return the encoding that sanitizes a new value of the whole field, or null if none.
	 */
	public SanitizingTransform getWholeFieldEncoding();
}
