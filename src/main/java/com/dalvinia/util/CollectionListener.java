package com.dalvinia.util;

/**
 * Told of each element added to a {@link ManagedCollection}.
 */
public interface CollectionListener<E>
{
	void elementAdded(E element);
}
