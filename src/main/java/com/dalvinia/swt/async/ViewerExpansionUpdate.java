/*
 * Expands a tree viewer to the given depth when execute() runs: from the root when no node is
 * given, otherwise below that node.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.TreeViewer;

public class ViewerExpansionUpdate implements AsyncUpdateTarget {
    
    public ViewerExpansionUpdate(TreeViewer viewer, int level, Object node) {
        _viewer = viewer;
        _level  = level;
        _node   = node;
    }
    
    @Override
    public void execute() {
        if (_node == null)
            _viewer.expandToLevel(_level);
        else
            _viewer.expandToLevel(_node, _level);
    }
    
    private TreeViewer _viewer;
    private int        _level;
    private Object     _node;
}
