/*
 * Abstract base for facades whose children are named components. It acts as its own composite view
 * and does not follow parser preferences.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Collections;

abstract class BaseComponentFieldFacade extends BaseFieldFacade implements ComponentFieldFacade
{
	public BaseComponentFieldFacade(final BaseFieldFacade parent, final FieldFacadeRelativeUID relative_uid,
			final String name)
	{
		super(parent, relative_uid, name);
	}

	@Override
	public CompositeFieldFacade asCompositeField()
	{
		return this;
	}

	@Override
	public boolean respectsParserPreferences()
	{
		return false;
	}

	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		// Null entries are removed in place from the values collection returned by getComponents.
		Collection<? extends FieldFacade> kids = getComponents().values();
		kids.removeAll(Collections.singleton(null));
		return kids;
	}
}
