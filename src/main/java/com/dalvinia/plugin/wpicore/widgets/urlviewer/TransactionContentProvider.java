/*
 * Table content provider that lists every HttpTransaction reachable from the input as one flat
 * list. It unwraps composite wrappers and descends through collections and composites in order.
 * Model changes become table additions or removals. A page adds or removes all of its transactions
 * at once, and a wrapped transaction is added or removed singly.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.dalvinia.jface.viewers.TypedContentProvider;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.ClassSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import org.eclipse.jface.viewers.AbstractTableViewer;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TransactionContentProvider
		extends BaseTestcaseElementContentProvider
		implements IStructuredContentProvider, TypedContentProvider
{
	public Object[] getElements (Object input)
	{
		ArrayList<HttpTransaction> flat = new ArrayList<HttpTransaction>();
		flatten(input, flat);
		return flat.toArray();
	}

	/**
	 * Pre-order, depth-first walk that keeps only transactions and silently drops any other leaf
	 * type. The ensureCapacity calls are size hints only.
	 */
	private static void flatten (Object object, ArrayList<HttpTransaction> flat)
	{
		// Loops so that nested wrappers are unwrapped fully before the type checks.
		while (object instanceof CompositeWrapper)
			object = ((CompositeWrapper) object).getWrappedObject();

		if (object instanceof Collection)

		{
			Collection<?> coll = (Collection<?>) object;
			flat.ensureCapacity(coll.size());

			for (Object elem : coll)
				flatten(elem, flat);
		}

		else if (object instanceof iComposite)

		{
			iComposite cmp = (iComposite) object;
			flat.ensureCapacity(cmp.getCompositeSize());

			for (Enumeration<?> children = cmp.getChildren(); children.hasMoreElements();)
				flatten(children.nextElement(), flat);

		}
		else if (object instanceof HttpTransaction)

			flat.add((HttpTransaction) object);
	}

	@Override
	protected boolean introduceElement (iComposite parent, iComposite element, Integer index)
	{
		final ViewerAssociation assoc = getCurrentAssociation();
		if (assoc == null) return false;

		if (!(assoc._viewer instanceof AbstractTableViewer))
		{
			new ViewerUpdate(assoc).schedule();
			return false;
		}

		if (element instanceof WebPage)
		{
			final WebPage page = (WebPage) element;
			// The page's transactions are copied at notification time, not when the update runs.
			// Filling from the end still keeps index order, so txns[0] is transaction 0.
			final HttpTransaction[] txns = new HttpTransaction[page.getCompositeSize()];
			for (int i = txns.length - 1; i >= 0; i--)
				txns[i] = page.getTransaction(i);

			new ViewerUpdate(assoc)
			{
				public void update (Viewer viewer)
				{
					((AbstractTableViewer) viewer).add(txns);
				}
			}.schedule();
		}
		else if (element instanceof CompositeWrapper)
		{
			// A wrapper that does not hold a transaction produces no update and falls through to
			// return false.
			Object obj = this.unwrap((CompositeWrapper) element);
			if (obj instanceof HttpTransaction)
			{
				final HttpTransaction txn = (HttpTransaction) obj;
				new ViewerUpdate(assoc)
				{
					public void update (Viewer viewer)
					{
						((AbstractTableViewer) viewer).add(txn);
					}
				}.schedule();
			}
		}
		else return true;
		// Pages and wrappers return false; only other element types reach the return true above.
		return false;
	}

	@Override
	protected boolean discardElement (iComposite parent, iComposite element)
	{
		final ViewerAssociation assoc = getCurrentAssociation();
		if (assoc == null) return false;

		if (!(assoc._viewer instanceof AbstractTableViewer))
		{
			new ViewerUpdate(assoc).schedule();
			return false;
		}

		if (element instanceof WebPage)
		{
			final WebPage page = (WebPage) element;
			final HttpTransaction[] txns = new HttpTransaction[page.getCompositeSize()];
			for (int i = txns.length - 1; i >= 0; i--)
				txns[i] = page.getTransaction(i);

			new ViewerUpdate(assoc)
			{
				public void update (Viewer viewer)
				{
					((AbstractTableViewer) viewer).remove(txns);
				}
			}.schedule();
		}
		else if (element instanceof CompositeWrapper)
		{
			Object obj = this.unwrap((CompositeWrapper) element);
			if (obj instanceof HttpTransaction)
			{
				final HttpTransaction txn = (HttpTransaction) obj;
				new ViewerUpdate(assoc)
				{
					public void update (Viewer viewer)
					{
						((AbstractTableViewer) viewer).remove(txn);
					}
				}.schedule();
			}
		}
		else return true;
		return false;
	}

	/**
	 * The table only ever holds transactions.
	 */
	private static final ClassSet<HttpTransaction> TYPES = ClassSet.just(HttpTransaction.class);

	public ClassSet<?> getElementTypes ()
	{
		return TYPES;
	}

}
