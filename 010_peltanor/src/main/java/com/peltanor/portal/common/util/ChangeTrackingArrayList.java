package com.peltanor.portal.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/*******************************************************************************
The class keeps track of changes made to a list.

*******************************************************************************/

public class ChangeTrackingArrayList<T> extends ArrayList<T>
{
	private List<T> _original_list = new ArrayList<T>();

	public ChangeTrackingArrayList(Collection<T> c)
	{
		super(c);

		_original_list.addAll(c);
	}
	
	public ChangeTrackingArrayList()
	{
		// for seriaization
	}

	public ArrayList<T> getAddedEntities()
	{
		// make a list of the newly added, if any (ignoring ordering)
		ArrayList<T> added_entities = new ArrayList<T>();
		for (Iterator<T> iter_entities = this.iterator(); iter_entities.hasNext();)
		{
			T entity = iter_entities.next();
			if (!_original_list.contains(entity))
				added_entities.add(entity);
		}
		return added_entities;
	}

	public ArrayList<T> getRemovedEntities()
	{
		// make a list of the removed, if any (ignoring ordering)
		ArrayList<T> removed_entities = new ArrayList<T>();
		for (Iterator<T> iter_original_entities = _original_list.iterator(); iter_original_entities.hasNext();)
		{
			T entity = iter_original_entities.next();
			if (!this.contains(entity))
				removed_entities.add(entity);
		}
		return removed_entities;
	}

	public boolean isModified()
	{
		return !_original_list.equals(this);
	}
}
