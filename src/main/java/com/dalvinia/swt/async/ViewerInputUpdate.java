/*
 * Replaces a viewer's input with the stored object when execute() runs; a null input is passed
 * through unchanged.
 */
package com.dalvinia.swt.async;

import org.eclipse.jface.viewers.Viewer;

public class ViewerInputUpdate implements AsyncUpdateTarget {
    
    public ViewerInputUpdate(Viewer viewer, Object input) {
        _viewer = viewer;
        _input  = input;
    }
    
    @Override
    public void execute() {
        _viewer.setInput(_input);
    }
    
    private Viewer _viewer;
    private Object _input;
}
