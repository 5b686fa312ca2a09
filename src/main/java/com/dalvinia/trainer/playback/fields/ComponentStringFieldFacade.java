/*
 * Presents a string component field as a facade whose children are its named string components.
 * They are rebuilt from the field's component map on each call.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentStringFieldFacade
extends CompositeStringFieldFacade
implements ComponentFieldFacade
{
	public ComponentStringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, ComponentStringFieldData<?> field)
	{
		super(parent, relative_uid, name, field);
	}

	public Collection<StringFieldFacade> getChildren()
	{
		// Null children are removed through the values view of the fresh map, which also drops
		// their entries.
		Collection<StringFieldFacade> kids = getComponents().values();

		// Drop null children; copy first if the collection does not support removal.
		//
		Collection<?> omit = Collections.singleton(null);
		try
		{
			kids.removeAll(omit);
		}
		catch (UnsupportedOperationException uoe)
		{
			kids = new ArrayList<StringFieldFacade>(kids);
			kids.removeAll(omit);
		}
		return kids;
	}

	public Map<String,StringFieldFacade> getComponents()
	{
		ComponentFieldData<? extends StringValueFieldData> comp_field = (ComponentFieldData)getField();
		Map<String, ? extends StringValueFieldData> components = comp_field.getComponents();
		Map<String, StringFieldFacade> children;

		// Order is kept when the field's map is a LinkedHashMap; otherwise a HashMap is used.
		if (components instanceof LinkedHashMap)
		{
			children = new LinkedHashMap<String, StringFieldFacade>(components.size());
		}
		else
		{
			children = new HashMap<String, StringFieldFacade>(components.size());
		}

		for (Map.Entry<String, ? extends StringValueFieldData> me : components.entrySet())
		{
			String key = me.getKey();
			if (key == null)
			{
				Debug.log.out("ComponentBinaryFieldFacade - null component key");
				continue;
			}
			StringValueFieldData field = me.getValue();
			StringFieldFacade child = null;
			// Unlike the binary facade, the key serves unchanged as both the UID and the child's
			// name. A null field leaves a null entry.
			if (field != null)
			{
				child = wrapChild(
					new FieldFacadeRelativeUID(key),
					key,
					field
					);
			}
			children.put(key, child);
		}
		return children;
	}
}
