/*
 * Keeps a static registry that pairs element locator classes with localized names, and builds
 * instances of those classes from a datasource. The static block fills the registry once, in a
 * fixed order, and getDescriptors hands out that same list. Callers map a class back to its entry
 * with getDescriptor, test whether an object belongs to an entry with recognize, and create a new
 * locator for an entry with create.
 */
package com.dalvinia.realbrowsers.model.locators;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.ArrayList;
import java.util.List;

public class ElementLocatorDescriptor
{
	private Class _class;
	private String _description;
	
	public ElementLocatorDescriptor(Class<? extends ElementLocator> action_class, String description_key)
	{
		_class = action_class;
		// The key is resolved once, when the descriptor is built, so later calls to getDescription
		// return that same text.
		_description = TextFactory.getText(description_key);
	}
	
	public boolean recognize(Object locator)
	{
		// isInstance also accepts subclasses, so a ButtonByTextLocator is recognized by the
		// ByTextLocator entry.
		return _class.isInstance(locator);
	}
	
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * Creates new element locator by instantiating a new element locator and invoking
	 * {@link ElementLocatorWithSingleDatasource#setDatasource(DataSource) }
	 * on it with the given datasource.
	 * 
	 * @param source Datasource to use.
	 * @return The new instance of the new datasource locator.
	 */
	public ElementLocatorWithSingleDatasource create(DataSource source)
	{
		try
		{
			// This needs a public constructor that takes exactly DataSource; any reflection or
			// constructor failure is logged and rethrown as an unchecked exception.
			ElementLocatorWithSingleDatasource locator = (ElementLocatorWithSingleDatasource)_class.getConstructor(DataSource.class).newInstance(source);
			locator.setDatasource(source);
			return locator;
		}
		catch(Exception e)
		{
			Debug.log.out("Failed to create datasource.",e);
			throw new RuntimeException(e);
		}
	}
	
	private static List<ElementLocatorDescriptor> DESCRIPTORS = new ArrayList<ElementLocatorDescriptor>();
	
	public static List<ElementLocatorDescriptor> getDescriptors()
	{
		return DESCRIPTORS;
	}
	
	public static ElementLocatorDescriptor getDescriptor(Class<? extends ElementLocator> action_class)
	{
		for(int i=0; i<DESCRIPTORS.size(); i++)
		{
			ElementLocatorDescriptor descriptor = DESCRIPTORS.get(i);
			// The match is on the exact class, unlike recognize, so a subclass gives null.
			if(descriptor._class.equals(action_class))
				return descriptor;
		}
		return null;
	}
	
	static
	{
		//Register new descriptor HERE.  Force element locator to have a constructor
		//with a single datasource argument.
		DESCRIPTORS.add(new ElementLocatorDescriptor(ElementIdLocator.class,                   "locator.id"));
		DESCRIPTORS.add(new ElementLocatorDescriptor(FieldNameLocator.class,                   "locator.field"));
		DESCRIPTORS.add(new ElementLocatorDescriptor(LinkByTextLocator.class,                     "locator.link"));
		DESCRIPTORS.add(new ElementLocatorDescriptor(ElementXPathLocator.class,                "locator.xpath"));
		DESCRIPTORS.add(new ElementLocatorDescriptor(ByTextLocator.class,             				 "locator.text"));
		DESCRIPTORS.add(new ElementLocatorDescriptor(ElementCssSelectorLocator.class,                "locator.css_sel"));
		DESCRIPTORS.add(new ElementLocatorDescriptor(ElementCssClassLocator.class,                    "locator.css"));
	}
}
