package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.TextFactory;

/**
 * Base for locators that take their search value from one datasource. The description text is
 * looked up per concrete class.
 */
public abstract class BaseLocator implements ElementLocatorWithSingleDatasource
{
	private static final long serialVersionUID = -3022228788742520186L;

	/**
	 * Returns text description of what this locator pursues.  For example, if you're
	 * looking for an element with a text txt, the return value might be
	 * "the element with the text "txt"".
	 * 
	 * @param parameter Optional parameter for the description.  Might be null.
	 * @return Text description of what this element locator pursues.
	 */
	public String getDescription(String parameter)
	{
		// A null parameter falls back to the datasource's own text, so this path needs
		// getDatasource() to be non-null.
		if(parameter == null)
			parameter = getDatasource().toString();
		// The key is the simple class name plus ".description", e.g. "ByTextLocator.description",
		// so each subclass needs its own text entry.
		return TextFactory.getText(getClass().getSimpleName() + ".description",new Object[]{ parameter });
	}
	
	public static String escapeForXPath(String s)
	{
		//TODO: Implement!
		return s;
	}
	
}
