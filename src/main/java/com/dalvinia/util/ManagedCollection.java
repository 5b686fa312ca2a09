package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A structure for a collection of items where it is useful to be 
 * alerted to changes to the collection membership.
 * 
 * The ManagedCollection wraps an arbitrary Collection class.
 * 
 * @param <E> type of elements in this collection
 */
public class ManagedCollection<E> implements ListenerManager<CollectionListener<E>> {

	/**
	 * Keeps the given collection itself, not a copy, so changes made directly to it reach no
	 * listener.
	 */
	public ManagedCollection(Collection<E> elements) {
		this._elements = elements;
	}

	/**
	 * Adds the element, if the underlying collection thinks that it should be.
	 * 
	 * If the underlying collection does not allow add operations, this
	 * method will throw UnsupportedOperationException.
	 * 
	 * If the element was added to the underlying collection, CollectionListeners will
	 * be nofited, via elementAdded().
	 * 
	 * Beware of ordinal constraints, such as for unique elements.
	 * 
	 * @param element the element to add
	 * @return true if the element was added
	 */
	public boolean add(E element) {
		// Listeners hear only of elements the collection accepted; a duplicate rejected by a Set
		// notifies nobody.
		boolean added = _elements.add(element);
		if (added) {
			// The copy-on-write list is iterated as a snapshot, so a listener may add or remove
			// listeners during its callback.
			for (CollectionListener<E> listener: _listeners) {
				try {
					listener.elementAdded(element);
				} catch (RuntimeException re) {
					Debug.log.out("ManagedCollection.add - exception from listener: ", re);
				} 
			}
		}
		return added;
	}
	
	public Collection<E> getElements() {
		// Read-only view: changes must go through add() so that listeners are notified.
		return Collections.unmodifiableCollection(_elements);
	}
	
	private final Collection<E> _elements;

	/**
	 * The list of listeners.
	 */
	private final CopyOnWriteArrayList<CollectionListener<E>> _listeners = new CopyOnWriteArrayList<CollectionListener<E>>();

	@Override
	public void addListener(CollectionListener<E> listener) {
		if (listener == null)
			throw new NullPointerException("listener");
		_listeners.add(listener);
	}

	@Override
	public void removeListener(CollectionListener<E> listener) {
		_listeners.remove(listener);
	}


}
