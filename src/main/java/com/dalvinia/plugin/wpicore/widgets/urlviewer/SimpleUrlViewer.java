/*
 * Skeletal UrlViewer that forwards every operation to the ColumnViewer returned by the subclass's
 * getViewer. The viewer itself serves as the post-selection provider, so selection listeners
 * attach to the JFace viewer directly. A subclass must have its viewer built before any of these
 * methods run, which the shown subclasses do in their constructors.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Collection;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IPostSelectionProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Control;

/**
 * Skeletal URL viewer, with handling for ColumnViewer.
 * The operations are delegated to the ColumnViewer given by the subclass.
 */
abstract class SimpleUrlViewer implements UrlViewer
{

    /**
     * Called anew by each method; the shown subclasses return a final field holding their viewer.
     */
    protected abstract ColumnViewer getViewer();

    @Override
    public void addFilter(ViewerFilter filter)
    {
        getViewer().addFilter(filter);
    }

    @Override
    public Control getControl()
    {
        return getViewer().getControl();
    }

    @Override
    public IPostSelectionProvider getPostSelectionProvider()
    {
        // JFace's StructuredViewer, which ColumnViewer extends, implements IPostSelectionProvider,
        // so no adapter is needed.
        return getViewer();// hook into the selection model
    }

    @Override
    public void removeFilter(ViewerFilter filter)
    {
        getViewer().removeFilter(filter);
    }

    @Override
    public void setInput(Collection<HTTPTestCase> testCases)
    {
        // The collection is passed as it is; the viewer's content provider decides how to walk it.
        getViewer().setInput(testCases);
    }

    @Override
    public void refresh()
    {
        getViewer().refresh();
    }

    @Override
    public void update(Object element, String[] properties)
    {
        getViewer().update(element, properties);
    }

    @Override
    public void addOpenListener(IOpenListener opener)
    {
        getViewer().addOpenListener(opener);
    }

    @Override
    public void select(HttpTransaction transaction)
    {
        // The single transaction is wrapped in a StructuredSelection, and true asks the viewer to
        // reveal it by scrolling or expanding.
        getViewer().setSelection(new StructuredSelection(transaction), true);
    }

    @Override
    public ISelection getSelection()
    {
        return getViewer().getSelection();
    }
}
