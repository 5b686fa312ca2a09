/*
 * Wraps a collection and tells registered listeners about each element that add actually inserts.
 * Changes made straight to the wrapped collection raise no events.
 */
package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class ManagedCollection<E>
implements ListenerManager<CollectionListener<E>>
{
	public ManagedCollection(Collection<E> elements)
	{
		_elements = elements;
	}

	public boolean add(E element)
	{
		boolean added = _elements.add(element);

		// When the collection refuses the element, for example a duplicate in a set, no listener
		// is called.
		if(!added)
			return added;

		for(CollectionListener<E> listener : _listeners)
		{
			try
			{
				listener.elementAdded(element);
			}
			catch(RuntimeException re)
			{
				// An exception from one listener is logged and the remaining listeners are still
				// called.
				Debug.log.out("ManagedCollection.add - exception from listener: ",re);
			}
		}

		return added;
	}

	public Collection<E> getElements()
	{
		return Collections.unmodifiableCollection(_elements);
	}

	@Override
	public void addListener(CollectionListener<E> listener)
	{
		if(listener==null)
			throw new NullPointerException("listener");

		_listeners.add(listener);
	}

	@Override
	public void removeListener(CollectionListener<E> listener)
	{
		_listeners.remove(listener);
	}

	private final Collection<E> _elements;

	/**
	 * Iteration works on a snapshot, so listeners may add or remove listeners during a
	 * notification without breaking the loop.
	 */
	private final CopyOnWriteArrayList<CollectionListener<E>> _listeners
			= new CopyOnWriteArrayList<>();
}
