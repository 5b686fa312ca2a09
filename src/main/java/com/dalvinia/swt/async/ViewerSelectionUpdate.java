package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Sets the selection of a viewer on the display thread; a disposed viewer is skipped.
 */
public class ViewerSelectionUpdate implements AsyncUpdateTarget {

    public ViewerSelectionUpdate(Viewer viewer, ISelection selection) {
        _viewer = viewer;
        _selection = selection;
    }

    @Override
    public void execute() {
        Control control = _viewer.getControl();
        if (control == null || control.isDisposed()) return;
        _viewer.setSelection(_selection);
    }

    private Viewer _viewer;
    private ISelection _selection;
}
