package com.dalvinia.swt.async;

import com.dalvinia.swt.ColumnManager;

/**
 * Tells a ColumnManager on the display thread that the content of its table changed, so that it
 * sizes its columns again.
 */
public class ContentChangedUpdate implements AsyncUpdateTarget {

    public ContentChangedUpdate(ColumnManager manager) {
        _manager = manager;
    }

    @Override
    public void execute() {
        _manager.contentChanged();
    }

    private ColumnManager _manager;
}
