package com.dalvinia.trainer.playback.fields;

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
}
