/*
 * A string facade that is already composite, so both conversion methods return the object itself.
 * They are final, so subclasses cannot substitute another object.
 */
package com.dalvinia.trainer.playback.fields;

public abstract class CompositeStringFieldFacade
extends StringFieldFacade
implements CompositeFieldFacade
{
	public CompositeStringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, StringValueFieldData field)
	{
		super(parent, relative_uid, name, field);
	}

	protected final CompositeFieldFacade asCompositeField()
	{
		return this;
	}

	protected final CompositeFieldFacade convertToComposite()
	{
		return this;
	}
}
