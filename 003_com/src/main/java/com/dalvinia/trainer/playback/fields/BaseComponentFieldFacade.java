package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Base for fields made of named components. Equality compares component maps key by key.
 */
abstract class BaseComponentFieldFacade
extends BaseFieldFacade
implements ComponentFieldFacade
{
	public BaseComponentFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID self_uid, String self_name) 
	{
		super(parent, self_uid, self_name);
	}
	
	@Override
	public CompositeFieldFacade asCompositeField()
	{
		return this;
	}
	
	// Some possible cases include:
	//		HTTP GET Query - you would want to parse it with
	//		HTTP name-value form data parser instead...
	@Override
	public boolean respectsParserPreferences()
	{
		return false;
	}
	
	@Override
	public Collection<? extends FieldFacade> getChildren()
	{
		// removeAll on a Map's values view removes those entries from the map itself, so null
		// components are dropped from whatever map getComponents returned.
		Collection<? extends FieldFacade> children = getComponents().values();
		children.removeAll(Collections.singleton(null));
		return children;
	}
	
	@Override
	public boolean isFieldValueEqual(FieldFacade field)
	{
		// Comparing to non BaseFieldFacade will always fail:
		if(!(field instanceof BaseFieldFacade)) return false;
		BaseFieldFacade other_basefield = (BaseFieldFacade)field;
		
		// We compare cross-host'd fields to each other more easily
		// if we transform both to their self hosted form.
		if(_self_host == other_basefield._self_host) return true;
		
		// If we aren't our own self host, our self host might know the answer:
		if(_self_host != this)
		{
			return _self_host.isFieldValueEqual(field);
		}
		
		// Only component fields can be equal to component fields.
		CompositeFieldFacade other_compositefield =
			other_basefield.asCompositeField();
		if(!(other_compositefield instanceof ComponentFieldFacade)) return false;
		ComponentFieldFacade other_complexfield =
			(ComponentFieldFacade)other_compositefield;
		
		// Compare each component map:
		final Map<ComponentType,FieldFacade> mapA =
			getComponents();
		final Map<ComponentType,FieldFacade> mapB =
			other_complexfield.getComponents();
		
		// Keysets of both maps must identical:
		final Set<ComponentType> keysetA = mapA.keySet();
		final Set<ComponentType> keysetB = mapB.keySet();
		// The key sets must match, including keys whose component is null.
		if(!keysetA.equals(keysetB)) return false;
		
		// Walk across keys comparing:
		for(Map.Entry<ComponentType,FieldFacade> entryA : mapA.entrySet())
		{
			FieldFacade fieldA = entryA.getValue();
			FieldFacade fieldB = mapB.get(entryA.getKey());
			
			// A null component equals only another null component.
			if(fieldA != null)
			{
				if(!fieldA.isFieldValueEqual(fieldB)) return false;
			}
			else
			{
				if(fieldB != null) return false;
			}
		}
			
		return true;
	}
}
