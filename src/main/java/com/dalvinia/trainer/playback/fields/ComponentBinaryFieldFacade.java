/*
 * Wraps a parsed component field as a facade whose children are its named components, each wrapped
 * into a child facade keyed by component name.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentBinaryFieldFacade
extends BaseCompositeBinaryFieldFacade
implements ComponentFieldFacade
{
	public ComponentBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, ParsedComponentFieldData<?> field)
	{
		super(parent, relative_uid, name, field);
	}

	public Collection<BaseBinaryFieldFacade> getChildren()
	{
		// Removing from the values view also removes entries from the map, which getComponents
		// builds fresh on each call.
		Collection<BaseBinaryFieldFacade> kids = getComponents().values();

		// Drop null children; copy first if the collection does not support removal.
		//
		Collection<?> omit = Collections.singleton(null);
		try
		{
			kids.removeAll(omit);
		}
		catch (UnsupportedOperationException uoe)
		{
			kids = new ArrayList<BaseBinaryFieldFacade>(kids);
			kids.removeAll(omit);
		}
		return kids;
	}

	/**
	 * This hook sets the child's name only; the raw key still forms the relative UID and the map
	 * key.
	 */
	protected String translateComponentId(String key)
	{
		return key;
	}

	public Map<String,BaseBinaryFieldFacade> getComponents()
	{
		ParsedComponentFieldData<? extends ParsedBinaryFieldData> comp_field =
			(ParsedComponentFieldData)getField();

		Map<String, ? extends ParsedBinaryFieldData> components = comp_field.getComponents();
		Map<String, BaseBinaryFieldFacade> children;

		// A LinkedHashMap source keeps its order in the result; any other map gives a HashMap with
		// no set order.
		if (components instanceof LinkedHashMap)
		{
			children = new LinkedHashMap<String, BaseBinaryFieldFacade>(components.size());
		}
		else
		{
			children = new HashMap<String, BaseBinaryFieldFacade>(components.size());
		}

		for (Map.Entry<String, ? extends ParsedBinaryFieldData> me : components.entrySet())
		{
			String key = me.getKey();
			if (key == null)
			{
				Debug.log.out("ComponentBinaryFieldFacade - null component key");
				continue;
			}
			ParsedBinaryFieldData field = me.getValue();
			// A null field stays in the map as a null entry, so its key is still listed;
			// getChildren drops it.
			BaseBinaryFieldFacade child = null;
			if (field != null)
			{
				child = wrapChild(
					new FieldFacadeRelativeUID(key),
					translateComponentId(key),
					field
					);
			}
			children.put(key, child);
		}

		return children;
	}
}
