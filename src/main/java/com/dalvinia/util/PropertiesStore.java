package com.dalvinia.util;

/**
 * A store of named settings read and written as typed values, whatever keeps them (a properties
 * file, the Eclipse preference store, dialog settings).
 */
public interface PropertiesStore
{
	/** The int value of the named setting, or the default when it is missing or invalid. */
	int getIntProperty(String name, int default_value);

	void setIntProperty(String name, int value);

	/** The boolean value of the named setting, or the default when it is missing. */
	boolean getBooleanProperty(String name, boolean default_value);

	void setBooleanProperty(String name, boolean value);

	/** The named setting, or the default when it is missing. */
	String getStringProperty(String name, String default_value);

	void setStringProperty(String name, String value);

	void removeProperty(String name);
}
