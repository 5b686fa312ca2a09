/*
 * Tree content provider that expands collections, arrays, composite models and transactions, where
 * a transaction's children are its intercepted transactions. getParent searches depth-first from
 * the current input. Model additions and removals reported through introduceElement and
 * discardElement are turned into scheduled viewer updates. In a tree viewer these insert or remove
 * the single node; otherwise only the base ViewerUpdate is scheduled. Registered listeners are
 * told about each node added.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.aldelix.util.ArrayUtils;
import com.dalvinia.jface.viewers.TreeContentChangeListener;
import com.dalvinia.jface.viewers.TreeContentChangeProvider;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TestcaseElementTreeContentProvider
	extends BaseTestcaseElementContentProvider
	implements ITreeContentProvider, TypedContentProvider, TreeContentChangeProvider
{
	public Object[] getChildren (Object parent)
	{
		// Collections and arrays are returned as fresh arrays, so the viewer never holds the
		// model's own storage.
		if (parent instanceof Collection) return ((Collection<?>) parent).toArray();
		else if (parent instanceof Object[]) return ((Object[]) parent).clone();
		else if (parent instanceof iComposite)
		{
			final iComposite model = (iComposite) parent;
			final Object[] children = new Object[model.getCompositeSize()];
			// Each composite child passes through the base unwrap, so the viewer sees the same
			// objects that introduceElement and getParent compare against.
			for (int i = children.length - 1; i >= 0; i--)
				children[i] = unwrap(model.childAt(i));
			return children;
		}
		else if (parent instanceof HttpTransaction)
		{
			List<?> l = ((HttpTransaction) parent).getInterceptedTransactions();
			if (l != null) return l.toArray();
		}
		return null;
	}

	public boolean hasChildren (Object parent)
	{
		if (parent instanceof Collection) return !((Collection<?>) parent).isEmpty();
		else if (parent instanceof Object[]) return ((Object[]) parent).length > 0;
        else if (parent instanceof iComposite) return ((iComposite) parent).getCompositeSize() > 0;
		else if (parent instanceof HttpTransaction) return ((HttpTransaction) parent).getInterceptedTransactions() != null;
		return false;
	}

	/**
	 * The input is expanded exactly like any other node.
	 */
	public Object[] getElements (Object parent)
	{
		return getChildren(parent);
	}

	public Object getParent (Object element)
	{
		return getParent(getInput(), element);
	}

	/**
	 * Depth-first search that returns the container (collection, array or composite) directly
	 * holding the element, or null if the element is not found below node.
	 */
	private static Object getParent (Object node, Object element)
	{
		if (node instanceof Collection<?>)
		{
			Collection<?> model = (Collection<?>) node;
			if (model.contains(element)) return node;
			for (Object childNode : model)
			{
				Object parent = getParent(childNode, element);
				if (parent != null) return parent;
			}
		}
		else if (node instanceof Object[])
		{
			Object[] model = (Object[]) node;
			if (ArrayUtils.indexOf(model, element) >= 0) return node;
			for (Object childNode : model)
			{
				Object parent = getParent(childNode, element);
				if (parent != null) return parent;
			}
		}
		else if (node instanceof iComposite)
		{
			iComposite model = (iComposite) node;
			// Only composite elements can match the direct index check; wrapped children are
			// matched by identity after unwrapping, below.
			if (element instanceof iComposite)
				if (model.indexOf((iComposite) element) >= 0) return node;
			for (Enumeration<?> e = model.getChildren(); e.hasMoreElements();)
			{
				Object childNode = unwrap(((iComposite) e.nextElement()));
				if (childNode == element) return node;

				Object parent = getParent(childNode, element);
				if (parent != null) return parent;
			}
		}

		return null;
	}

	@Override
	protected boolean introduceElement (final iComposite parent, final iComposite element, final Integer index)
	{
		final ViewerAssociation assoc = getCurrentAssociation();
		// Without a current viewer association, the change is ignored.
		if (assoc == null) return false;

		// A top-level change (null parent) or a non-tree viewer cannot take a single-node insert,
		// so only the base ViewerUpdate is scheduled.
		if (parent == null || !(assoc._viewer instanceof AbstractTreeViewer))
		{
			new ViewerUpdate(assoc).schedule();
			return false;
		}

		// The child is unwrapped now, so the insert uses the same object that getChildren would
		// return.
		final Object child = TestcaseElementTreeContentProvider.super.unwrap(element);

		new ViewerUpdate(assoc)
		{
			public void update (final Viewer viewer)
			{
				final AbstractTreeViewer treeViewer = (AbstractTreeViewer) viewer;
				
				// With no index, add places the child, and the viewer's sorter decides its
				// position.
				if (index != null)
					treeViewer.insert(parent, child, index);
				else
					treeViewer.add(parent, child);
				
				// A page's icon comes from its page transaction, so the page is relabeled when
				// that transaction arrives.
				if (parent instanceof WebPage && ((WebPage) parent).getPageTransaction() == child)
					treeViewer.update(parent, new String[] { TestcaseElementLabelProvider.PROPERTY_TITLE });

				for (TreeContentChangeListener listener : _listeners)
					listener.treeNodeAdded(treeViewer, TestcaseElementTreeContentProvider.this, parent, child);
			}
		}.schedule();
		
		return false;
	}

	@Override
	protected boolean discardElement (final iComposite parent, final iComposite element)
	{
		final ViewerAssociation assoc = getCurrentAssociation();
		if (assoc == null) return false;
		
		if (!(assoc._viewer instanceof AbstractTreeViewer))
		{
			new ViewerUpdate(assoc).schedule();
			return false;
		}
		
		final Object child = TestcaseElementTreeContentProvider.super
				.unwrap(element);

		new ViewerUpdate(assoc)
		{
			public void update (final Viewer viewer)
			{
				final AbstractTreeViewer treeViewer = (AbstractTreeViewer) viewer;
				treeViewer.remove(child);

				// Any removal under a page relabels it, since the removed node may have been its
				// page transaction.
				if (parent instanceof WebPage)
					treeViewer.update(parent, new String[] { TestcaseElementLabelProvider.PROPERTY_TITLE });
			}
		}.schedule();
		
		return false;
	}

	/**
	 * Lists the same four kinds of parent that getChildren expands.
	 */
	private static final ClassSet<Object> TYPES = new ClassSet<Object>();
	static
	{
		TYPES.add(Collection.class);
		TYPES.add(Object[].class);
		TYPES.add(iComposite.class);
		TYPES.add(HttpTransaction.class);
	}

	public ClassSet<?> getElementTypes ()
	{
		return TYPES;
	}

	/**
	 * Copy-on-write array: add and remove replace it, so a scheduled update iterates over a stable
	 * snapshot.
	 */
	TreeContentChangeListener[] _listeners = new TreeContentChangeListener[0];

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
