/*
 * Lazy tree content provider: the TreeViewer asks for one child at a time, by parent and index,
 * and for child counts. Parents may be an iComposite, an Object array or a List. Children are
 * stripped of CompositeWrapper layers before they reach the viewer. getParent always returns null,
 * so the viewer cannot map an element back to its parent.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.iComposite;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Lazily list the URL tree.
 * Parents of elements are not tracked.
 */
public class LazyTestcaseElementTreeContentProvider implements
        ILazyTreeContentProvider
{

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // Any viewer that is not a TreeViewer fails this cast with a ClassCastException.
        _viewer = (TreeViewer) viewer;
    }

    @Override
    public void dispose()
    {
        _viewer = null;
    }

    @Override
    public void updateElement(Object parent, int index)
    {
        Object o;
        if(parent instanceof iComposite)
        {
            o = ((iComposite)parent).childAt(index);
        }
        else if(parent instanceof Object[])
        {
            o = ((Object[])parent)[index];
        }
        else if(parent instanceof List)
        {
            o = ((List<?>)parent).get(index);
        }
        else
        {
            // For other parent types the viewer gets no replacement element at this index.
            return;
        }

        // unwrap
        while(o instanceof CompositeWrapper)
        {
            o = ((CompositeWrapper)o).getWrappedObject();
        }

        // Passing -1 as the current count forces the real count, which is never negative here, to
        // be pushed for the new element.
        _viewer.replace(parent, index, o);
        updateChildCount(o, -1);
    }

    @Override
    public void updateChildCount(Object element, int currentChildCount)
    {
        int count = 0;
        // Only Lists are counted as collections, so other Collections, like any other type, get 0
        // children.
        if(element instanceof List)
        {
            count = ((Collection<?>)element).size();
        }
        else if(element instanceof iComposite)
        {
            count = ((iComposite) element).getCompositeSize();
        }
        else if(element instanceof Object[])
        {
            count = ((Object[]) element).length;
        }

        if(count != currentChildCount)
        {
            _viewer.setChildCount(element, count);
        }
    }

    @Override
    public Object getParent(Object element)
    {
        return null;
    }

    private TreeViewer _viewer;
}
