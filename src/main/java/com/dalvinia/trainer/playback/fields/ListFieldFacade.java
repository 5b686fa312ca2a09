package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.List;

/**
 * Well-formed list of children
 *
 */
public interface ListFieldFacade
	extends CompositeFieldFacade
{
	/**
	 * The return type is narrowed to a List so that children keep their order.
	 */
	@Override
	public List<? extends FieldFacade> getChildren();

	/**
	 * Insert a new item with the value of {@code ds} at index {@code i}.
	 */
	public void insertChild(int i, DataSource ds);

	/**
	 * Remove the item at index {@code i}.
	 */
	public void deleteChild(int i);
}
