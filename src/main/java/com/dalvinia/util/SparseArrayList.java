package com.dalvinia.util;

import java.util.ArrayList;

/**
 * A logical array list that can have some unused items
 * at the end.  This class is not designed for use in 
 * an expanding collection.  It is designed for use in a collection
 * that as items added are 1 more than the previous item.
 *
 */
public class SparseArrayList<E> extends ArrayList<E> {
	private static final long serialVersionUID = -4426785231292816802L;
	
	public SparseArrayList(int initial_capacity)
	{
		super(initial_capacity);
	}
	
	public SparseArrayList()
	{
		super();
	}
	
	@Override
	public E set(int index, E element)
	{
		// Setting at size() appends and returns null because there was no previous element.
		if(index == size())
		{
			add(element);
			return null;
		}
		if(index < size())
		{
			return super.set(index,element);
		}
		// Gaps are padded with nulls. Example: size 2 and set(5, x) fill indexes 2 to 4 with null,
		// and the size becomes 6.
		ensureCapacity(index + 1);
		while(size() < index)
		{
			add(null);
		}
		add(element);
		return null;
	}

	public boolean hasElementAt(int index)
	{
		if((index < 0)
		|| (index >= size()))
		{
			return false;
		}
		// A stored null and a padding slot look the same; both count as absent.
		if(super.get(index) == null)
		{
			return false;
		}
		return true;
		
	}

	@Override
	public E get(int index) {
		return super.get(index);
	}
}
