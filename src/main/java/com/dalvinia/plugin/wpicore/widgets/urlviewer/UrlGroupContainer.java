/*
 * Intermediate group that routes each transaction to the child named by getChildName. Adding
 * creates that child if it is missing. Finding only reads the map and returns null when no child
 * has that name.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

abstract class UrlGroupContainer
	extends UrlGroup
{
	public UrlGroupContainer (UrlGroup parent, String name)
	{
		super(parent, name);
	}

	protected abstract String getChildName (HttpTransaction txn);

	protected void addTransaction (HttpTransaction txn)
	{
		String childName = getChildName(txn);
	
		UrlGroup group = getChild(childName);
		group.addTransaction(txn);
	}

	public UrlMatchGroup findTransaction (HttpTransaction txn)
	{
		String childName = getChildName(txn);
	
		UrlGroup group = _children.get(childName);
		if (group == null) return null;
	
		return group.findTransaction(txn);
	}

}
