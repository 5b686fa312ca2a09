package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;

/**
 * Every subclass needs its own "<SimpleName>.description" text entry, because the key is built
 * from the runtime class name.
 */
public abstract class BaseLocator implements ElementLocatorWithSingleDatasource
{
	private static final long serialVersionUID = -3022228788742520186L;

	@Override
	public String getDescription(String source_value)
	{
		// Without a value, describe the datasource itself.
		if (source_value == null)
			source_value = getDatasource().toString();
		
		return TextFactory.getText(getClass().getSimpleName() + ".description", new Object[] { source_value });
	}

	public static String escapeForXPath(String value)
	{
		// Returns the value unchanged; no escaping is applied.
		return value;
	}
}
