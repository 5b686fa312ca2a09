package com.dalvinia.swt.async;

import org.eclipse.swt.widgets.Composite;

/**
 * LayoutUpdate is useful when you need to only call layout(true) on composites.
 */
public class LayoutUpdate implements AsyncUpdateTarget {

    public LayoutUpdate(Composite composite) {
        _composite = composite;
    }
    
    @Override
    public void execute() {
        if (_composite.isDisposed()) return;
        // true makes the layout flush its cached child sizes; a disposed composite skips the
        // update.
        _composite.layout(true);
    }
    
    private Composite _composite;
}
