/*
 * Binary field facade that already is a composite: both composite lookups return this object, and
 * because they are final, subclasses cannot restore the inherited parser search.
 */
package com.dalvinia.trainer.playback.fields;

public abstract
class BaseCompositeBinaryFieldFacade
extends BaseBinaryFieldFacade
implements CompositeFieldFacade
{
	public BaseCompositeBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID self_uid, String self_name, BinaryValueFieldData field)
	{
		super(parent, self_uid, self_name, field);
	}
	
	@Override
	protected final CompositeFieldFacade asCompositeField()
	{
		return this;
	}
	
	@Override
	protected final CompositeFieldFacade convertToComposite()
	{
		return this;
	}
}
