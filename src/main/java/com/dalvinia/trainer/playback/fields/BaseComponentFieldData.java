/*
 * Field data made of named child fields plus a set of field types. A name may map to null for an
 * absent component; getChildren filters those out, while getComponents returns the full map
 * read-only.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class BaseComponentFieldData<F extends FieldData> implements ComponentFieldData<F>
{
	public BaseComponentFieldData(final Map<String, F> children)
	{
		if (children == null)
		{
			throw new NullPointerException("children");
		}
		_children = children;
	}

	/**
	 * An EnumSet, so adding a type twice has no effect.
	 */
	private final Set<FieldType> _types = EnumSet.noneOf(FieldType.class);
	private final Map<String, F> _children;

	@Override
	public boolean isType(final FieldType type)
	{
		return _types.contains(type);
	}

	@Override
	public void addType(final FieldType type)
	{
		_types.add(type);
	}

	@Override
	public Collection<FieldType> getTypes()
	{
		return Collections.unmodifiableSet(_types);
	}

	@Override
	public Collection<F> getChildren()
	{
		Collection<F> values = _children.values();
		// The values are copied only when a null is present; otherwise the read-only wrapper sits
		// directly over the live map's values.
		if (values.contains(null))
		{
			values = new LinkedList<F>(values);
			values.removeAll(Collections.singleton(null));
		}
		return Collections.unmodifiableCollection(values);
	}

	@Override
	public Map<String, F> getComponents()
	{
		return Collections.unmodifiableMap(_children);
	}
}
