/*
 * Base for JFace content providers that listen to iComposite models. Each input change detaches
 * from every iComposite in the old input and attaches to each one in the new input, walking
 * collections and arrays recursively, then records the viewer in a fresh ViewerAssociation.
 * ViewerUpdate runnables capture that association and, when run later, refresh only if it is still
 * the current one. Updates queued for an older input or after dispose therefore do nothing.
 */
package com.dalvinia.plugin.wpicore.widgets.urlviewer;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.model.RecursiveCompositeListener;
import com.aldelix.model.iComposite;
import com.dalvinia.swt.async.AsyncUpdater;

import java.util.Collection;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Holds core operations on iComposite objects including unwrapping, listener
 * registration, and context.
 */
abstract class BaseTestcaseElementContentProvider extends RecursiveCompositeListener implements IContentProvider
{
    @Override
    public void dispose()
    {
        discardOldInput();
    }

    private void discardOldInput()
    {
        // Clearing the association first makes any pending ViewerUpdate for the old input skip its
        // refresh.
        _viewer = null;
        if(_input != null)
        {
            deregisterFromCompositeEvents(_input);
            _input = null;
        }
    }

    /**
     * Loops because wrappers may be nested; anything that is not a CompositeWrapper, including
     * null, is returned as it is.
     */
    public static Object unwrap(iComposite composite)
    {
        Object unwrapped = composite;
        while(unwrapped instanceof CompositeWrapper)
        {
            unwrapped = ((CompositeWrapper)unwrapped).getWrappedObject();
        }
        return unwrapped;
    }

    /**
     * Collections and arrays are walked element by element, nested ones included; objects that are
     * none of the three types are ignored.
     */
    protected void deregisterFromCompositeEvents(Object e)
    {
        if(e instanceof Collection)
        {
            for(Object o: (Collection<?>)e)
            {
                deregisterFromCompositeEvents(o);
            }
        }
        else if(e instanceof Object[])
        {
            for(Object o: (Object[])e)
            {
                deregisterFromCompositeEvents(o);
            }
        }
        else if(e instanceof iComposite)
        {
            detachFrom((iComposite)e, false);
        }
    }

    protected void registerForCompositeEvents(Object e)
    {
        if(e instanceof Collection)
        {
            for(Object o: (Collection<?>)e)
            {
                registerForCompositeEvents(o);
            }
        }
        else if(e instanceof Object[])
        {
            for(Object o: (Object[])e)
            {
                registerForCompositeEvents(o);
            }
        }
        else if(e instanceof iComposite)
        {
            attachTo((iComposite)e, false);
        }
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        // Detaching before attaching keeps listeners from accumulating even when the old and new
        // inputs share elements.
        discardOldInput();
        _input = newInput;
        registerForCompositeEvents(newInput);
        // A new association object is made on every call, even for the same viewer, so the
        // identity check in ViewerUpdate tells inputs apart.
        _viewer = new ViewerAssociation(viewer);
    }

    protected ViewerAssociation getCurrentAssociation()
    {
        return _viewer;
    }

    protected Object getInput()
    {
        return _input;
    }

    protected static class ViewerAssociation
    {
        ViewerAssociation(Viewer viewer)
        {
            _viewer = viewer;
            _control = viewer.getControl();
        }

        final Viewer _viewer;
        final Control _control;
    }

    protected class ViewerUpdate implements Runnable
    {
        ViewerUpdate(ViewerAssociation association)
        {
            _expect = association;
        }

        @Override
        public void run()
        {
            // Compared by identity: after dispose or another inputChanged the current association
            // is null or a different object, so the refresh is skipped.
            if(getCurrentAssociation() == _expect)
            {
                update(_expect._viewer);
            }
        }

        /**
         * By default the whole viewer is refreshed; this method is public and non-final, so a
         * subclass can override it to do less.
         */
        public void update(Viewer viewer)
        {
            viewer.refresh();
        }

        public void schedule()
        {
            // Hands this runnable to AsyncUpdater together with the control captured when the
            // association was made.
            AsyncUpdater.asyncIfNotDisposed(_expect._control, this);
        }

        private final ViewerAssociation _expect;
    }

    /**
     * Declared volatile, so a read from any thread sees the latest association written.
     */
    private volatile ViewerAssociation _viewer;
    private Object _input;
}
