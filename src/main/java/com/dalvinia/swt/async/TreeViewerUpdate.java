/*
 * Installs providers and input on a JFace tree viewer, or selects elements in it, when execute()
 * runs. Each non-null field is applied and null ones are skipped.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;

public class TreeViewerUpdate implements AsyncUpdateTarget {
    
    public TreeViewerUpdate(TreeViewer viewer, IStructuredContentProvider contentProvider, ITableLabelProvider labelProvider, Object input) {
        _viewer           = viewer;
        _content_provider = contentProvider;
        _label_provider   = labelProvider;
        _input            = input;
    }
    
    public TreeViewerUpdate(TreeViewer viewer, ISelection selection) {
        _viewer           = viewer;
        _selection        = selection;
    }
    
    @Override
    public void execute() {
        // Providers are set before the input because setting input passes it to the current
        // content provider.
        if (_content_provider != null) _viewer.setContentProvider(_content_provider);
        if (_label_provider   != null) _viewer.setLabelProvider(_label_provider);
        if (_input            != null) _viewer.setInput(_input);
        // The true argument asks the viewer to reveal the selected elements, scrolling or
        // expanding as needed.
        if (_selection        != null) _viewer.setSelection(_selection, true);
    }

    TreeViewer                  _viewer;
    IStructuredContentProvider  _content_provider;
    ITableLabelProvider         _label_provider;
    ISelection                  _selection;
    Object                      _input;
    
}
