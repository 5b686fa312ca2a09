package com.dalvinia.util;

/**
 * Something that listeners of type T can register with.
 */
public interface ListenerManager<T>
{
	void addListener(T listener);

	void removeListener(T listener);
}
