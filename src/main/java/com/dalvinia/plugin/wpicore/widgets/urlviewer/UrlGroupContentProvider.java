/*
 * Tree content provider for UrlGroup hierarchies that registers itself as a listener on a
 * UrlRootGroup input. New groups are added under their parent in a tree viewer and reported to
 * listeners; other viewers are refreshed. A transaction added to a match group that has a
 * group-cache entry drops that entry and updates the group's node.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.jface.viewers.TreeContentChangeListener;
import com.dalvinia.jface.viewers.TreeContentChangeProvider;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;

import java.util.Collection;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

class UrlGroupContentProvider
	implements ITreeContentProvider, TypedContentProvider, UrlGroupListener, TreeContentChangeProvider
{
	public void groupAdded (UrlGroup group)
	{
		if (_viewer instanceof AbstractTreeViewer)
		{
			AbstractTreeViewer treeViewer = (AbstractTreeViewer) _viewer;
			UrlGroup parent = group.getParent();

			treeViewer.add(parent, group);

			for (TreeContentChangeListener listener : _listeners)
				listener.treeNodeAdded(treeViewer, this, parent, group);
		}
		else
		{
			_viewer.refresh();
		}
	}

	public void transactionAdded (UrlMatchGroup group, HttpTransaction txn)
	{
		// Only groups with an entry in the injected cache cause any viewer work; the entry is
		// removed before the node is updated.
		if (_group_cache != null && _group_cache.containsKey(group))
		{
			_group_cache.remove(group);
	
			if (_viewer instanceof StructuredViewer)
			{
				StructuredViewer sViewer = (StructuredViewer) _viewer;
				// Passing null properties asks the viewer to update the whole label.
				sViewer.update(group, null);
	
				for (TreeContentChangeListener listener : _listeners)
					listener.treeNodeChanged(sViewer, this, group);
			}
			else
			{
				_viewer.refresh();
			}
		}
	}

	public void inputChanged (Viewer viewer, Object oldInput, Object newInput)
	{
		// The listener registration moves from the old root to the new one, so events from a
		// replaced input stop arriving.
		if (oldInput instanceof UrlRootGroup)
			((UrlRootGroup) oldInput).removeGroupListener(this);
	
		// Cache entries belong to the old input and are discarded.
		if (_group_cache != null) _group_cache.clear();
	
		_viewer = viewer;
	
		if (newInput instanceof UrlRootGroup)
			((UrlRootGroup) newInput).addGroupListener(this);
	}

	public void dispose ()
	{
		_viewer = null;
		_group_cache = null;
	}

	/**
	 * Every element must be a UrlGroup; any other type fails the cast.
	 */
	public Object getParent (Object element)
	{
		return ((UrlGroup) element).getParent();
	}

	public boolean hasChildren (Object element)
	{
		return ((UrlGroup) element).hasChildren();
	}

	public Object[] getChildren (Object element)
	{
		Collection<UrlGroup> children = ((UrlGroup) element).getChildren();
		return children.toArray();
	}

	/**
	 * The input's children form the top level, so the root group itself is not shown.
	 */
	public Object[] getElements (Object inputElement)
	{
		return this.getChildren(inputElement);
	}

	public ClassSet<?> getElementTypes ()
	{
		return ClassSet.just(UrlGroup.class);
	}

	private Viewer _viewer = null;
	private Map<?, ?> _group_cache = null;

	void setGroupCache (Map<?, ?> cache)
	{
		_group_cache = cache;
	}

	/**
	 * Copy-on-write array, as in the test-case tree provider: add and remove replace the array
	 * rather than changing it.
	 */
	private TreeContentChangeListener[] _listeners = new TreeContentChangeListener[0];

	public void addTreeElementListener (TreeContentChangeListener listener)
	{
		Assert.isNotNull(listener);
		_listeners = ArrayUtils.addTo(_listeners, listener);
	}

	public void removeTreeElementListener (TreeContentChangeListener listener)
	{
		_listeners = ArrayUtils.removeFrom(_listeners, listener);
	}
}
