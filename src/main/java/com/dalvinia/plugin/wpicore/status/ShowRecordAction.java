/*
 * View action delegate that shows the owning StatusView's record panel, with the layout refreshed
 * through AsyncUpdater. The view passed to init must be a StatusView, and run is skipped while
 * none is stored.
 */
package com.dalvinia.plugin.wpicore.status;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * <code>ShowRecordAction</code> - action to show record details
 * in status view.
 *
 */
public class ShowRecordAction implements IViewActionDelegate
{
    public void dispose()
    {
    }

    public void selectionChanged(IAction action, ISelection selection)
    {
    }

    public void init(IViewPart view)
    {
        _view = (StatusView) view;
    }

    public void run(IAction action)
    {
        if (_view != null)
        {
            _view.showRecord();
        }
    }

    private StatusView   _view;
}
