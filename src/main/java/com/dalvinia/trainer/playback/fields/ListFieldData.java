package com.dalvinia.trainer.playback.fields;

import java.util.List;

/**
 * A well-formed list of other fields.
 *
 * @param <F> the type of the fields in the list
 */
public interface ListFieldData<F extends FieldData>
	extends CompositeFieldData<F>
{
	/**
	 * Get the list's contents
	 * @return an ordered list of fields
	 */
	@Override
	public List<F> getChildren();

	/**
	 * @return the text that separates the items of the list.
	 */
	public String getListDelimiter();
}
