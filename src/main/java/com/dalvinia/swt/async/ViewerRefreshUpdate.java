/*
 * Refreshes one element of a structured viewer and its children when execute() runs; with the
 * label flag true it also relabels elements already shown. All fields are final, so an instance
 * repeats the same refresh each time it runs.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.StructuredViewer;

public class ViewerRefreshUpdate implements AsyncUpdateTarget {
    
    public ViewerRefreshUpdate(StructuredViewer viewer, Object element, boolean updateLabels) {
        _viewer        = viewer;
        _element       = element;
        _update_labels = updateLabels;
    }
    
    @Override
    public void execute() {
        _viewer.refresh(_element, _update_labels);
    }
    
    private final StructuredViewer _viewer;
    private final boolean          _update_labels;
    private final Object           _element;
}
