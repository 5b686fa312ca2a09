/*
 * Base for one category of removable items: subclasses list the entries, and the constructor's key
 * builds the resource keys for the category's checkbox and expander labels.
 */
package com.dalvinia.plugin.wpicore.wizards.cleanup;

import java.util.List;

import org.eclipse.swt.graphics.Point;

abstract class CleanupEntrySet
{
	protected CleanupEntrySet(String index)
	{
		_text_set_key = index;
	}
	
	public abstract List<CleanupEntry> getEntries();
	
	public CleanupSelector getDependantSelector()
	{
		return null;
	}
	
	/**
	 * Null means no default selection; otherwise x is the first row and y the number of rows.
	 */
	public Point getDefaultSelectedEntries(List<CleanupEntry> entries)
	{
		return null;
	}
	
	public String getButtonTextKey()
	{
		return "RepositoryCleanupItemsPage.button_" + _text_set_key;
	}
	
	public String getEntryNameKey()
	{
		return "RepositoryCleanupItemsPage.expander_" + _text_set_key;
	}

	protected final String _text_set_key;
}
