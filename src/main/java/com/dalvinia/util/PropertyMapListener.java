package com.dalvinia.util;

/**
 * Told when the values of a {@link PropertyMap} change.
 */
public interface PropertyMapListener
{
	/** The named property was set or removed. */
	void propertyChanged(String name);

	/** Any number of properties changed at once. */
	void propertiesChanged();
}
