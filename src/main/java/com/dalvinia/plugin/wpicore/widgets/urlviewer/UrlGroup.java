/*
 * Abstract node in a tree of named URL groups. Each node keeps its children in a map keyed by
 * child name, by default a TreeMap, so getChildren iterates in key order. Children are created on
 * demand by getChild, and each new child is reported to the root group. Subclasses decide how a
 * child is built and how transactions are stored and looked up.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.graphics.Image;

public abstract class UrlGroup
{
	private final String _name;

	protected UrlGroup (UrlGroup parent, String name, Map<String, UrlGroup> children)
	{
		_parent = parent;
		// Parent may be null, but name and children may not.
		if (name == null) throw new NullPointerException("name");
		_name = name;
		if (children == null) throw new NullPointerException("children");
		_children = children;
	}

	public UrlGroup (UrlGroup parent, String name)
	{
		this(parent, name, new TreeMap<String, UrlGroup>());
	}

	public UrlGroup getParent ()
	{
		return _parent;
	}

	/**
	 * Read-only live view: it reflects later additions and cannot be used to change the map.
	 */
	public Collection<UrlGroup> getChildren ()
	{
		return Collections.unmodifiableCollection(_children.values());
	}

	public int getChildCount ()
	{
		return _children.size();
	}

	public boolean hasChildren ()
	{
		return !_children.isEmpty();
	}

	/**
	 * On a miss, creates the child through createChild, stores it under key, and announces it
	 * through the root. A lookup can therefore grow the tree. Requires that some ancestor is a
	 * UrlRootGroup.
	 */
	protected UrlGroup getChild (String key)
	{
		UrlGroup group = _children.get(key);
		if (group == null)
		{
			_children.put(key, group = createChild(key));
			getRoot().fireGroupAdded(group);
		}
		return group;
	}

	protected UrlRootGroup getRoot ()
	{
		UrlGroup group = this;
	
		// Climbs parent links until a UrlRootGroup is reached, which may be this node itself.
		while (!(group instanceof UrlRootGroup))
			group = group.getParent();
	
		return (UrlRootGroup) group;
	}

	protected abstract UrlGroup createChild (String key);

	protected abstract void addTransaction (HttpTransaction txn);

	public abstract UrlMatchGroup findTransaction (HttpTransaction txn);

	public String getName ()
	{
		return _name;
	}

	@Override
	public String toString ()
	{
		return getName();
	}

	private Image _image = null;

	public Image getImage ()
	{
		return _image;
	}

	protected void setImage (Image compositeImage)
	{
		_image = compositeImage;
		// Marks the image as set even when null is passed, so a null image can be told apart from
		// one never assigned.
		_image_set = true;
	}

	protected boolean _image_set = false;

	protected final Map<String, UrlGroup> _children;
	private final UrlGroup _parent;
}
