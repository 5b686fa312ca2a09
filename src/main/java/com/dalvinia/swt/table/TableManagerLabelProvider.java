package com.dalvinia.swt.table;

import com.dalvinia.jface.SharedColorCache;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class TableManagerLabelProvider
    implements ITableLabelProvider,
               ITableColorProvider {

    private TableManager _manager;
    /**
     * Created on the first color request, and disposed with the control or this provider.
     */
    SharedColorCache _color_cache;

    public TableManagerLabelProvider(TableManager m) {
        _manager = m;
    }

    public Image getColumnImage(Object element, int columnIndex) {
        // Make method call to listener of TableManager
        return _manager.getListener().getImage(element,columnIndex);
    }

    public String getColumnText(Object element, int columnIndex) {
        String s = _manager.getListener().getText(element,columnIndex);

        // Make method call to listener of TableManager to get
        // text to appear in cell in the table, if the text is null,
        // return empty string.
        if (s == null) {
            // Null text is not counted toward column width.
            return "";
        }

        // Track the largest column size for use in resizing the
        // table's columns to the best width
        _manager.getColumnManager().addColSize(columnIndex, s.length());
        // Each non-null text length is offered to the column manager as a width candidate.
        return s;
    }

    // This doesn't do anything so just make it empty
    public void addListener(ILabelProviderListener listener) { }

    public void dispose() {
        _manager = null;

        if ( _color_cache != null) {
            _color_cache.dispose();
        }

    }

    public boolean isLabelProperty(Object element, String property) {
        // Returning true means every property change makes the viewer relabel the element.
        return true;
    }

    // This doesn't do anything so just make it empty
    public void removeListener(ILabelProviderListener listener) { }

    /*
     * Turns rgb into a color object from the shared color cache
     */
    private Color getColor(RGB rgb) {
        // A null RGB yields a null color, which means the default color.
        if ( rgb == null) {
            return null;
        }
        // If there is no viewer, no control, or a disposed control, null is returned and no cache
        // is made. A later call tries again.
        if ( _color_cache == null) {
            StructuredViewer viewer = _manager.getViewer();
            if (viewer == null) {
        return null;
            }
            Control c = viewer.getControl();
            if (c == null) {
        return null;
            }
            if (c.isDisposed()) {
        // control already disposed
        return null;
            }
            Display d = c.getDisplay();
            _color_cache = new SharedColorCache(d);
            // This ties the cache's lifetime to the control, so its colors are released when the
            // table goes away.
            c.addDisposeListener( new DisposeListener() {
                        public void widgetDisposed(DisposeEvent event) {
                            _color_cache.dispose();
                        }
                    });
        }
        return _color_cache.getColor(rgb);
    }

    public Color getForeground(Object element, int column) {
        // Determine the foreground color for the cell
        return getColor(_manager.getListener().getForeground(element, column));
    }

    public Color getBackground(Object element, int column) {
        // Determine the background color for the cell
        return getColor(_manager.getListener().getBackground(element, column));
    }
}
