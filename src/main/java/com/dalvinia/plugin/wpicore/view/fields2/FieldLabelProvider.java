/*
 * Supplies text and colours for each XViewer cell of the field tree. Text comes from
 * FieldElement.getColumnText using the column id, so an id that FieldElement does not handle gives
 * an empty cell. When colours are enabled, the element's own colours are used, and a null colour
 * falls back to the superclass; cells never get images. Every element must be a FieldElement, or
 * the cast fails.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.nebula.widgets.xviewer.XViewer;
import org.eclipse.nebula.widgets.xviewer.XViewerColumn;
import org.eclipse.nebula.widgets.xviewer.XViewerLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class FieldLabelProvider extends XViewerLabelProvider {

    public FieldLabelProvider(XViewer xViewer, boolean show_colors) {
        super(xViewer);
        _show_colors = show_colors;
    }

    @Override
    public Image getColumnImage(Object element, XViewerColumn column, int columnIndex)
            throws Exception {
        return null;
    }

    @Override
    public String getColumnText(Object element, XViewerColumn column, int columnIndex)
            throws Exception {
        return getColumnText(element, column.getId());
    }

    /**
     * Lets callers get a cell's text by column id without a column object.
     */
    public String getColumnText(Object element, String id) throws Exception {
        return ((FieldElement)element).getColumnText(id);
    }

    public void addListener(ILabelProviderListener listener) { }

    public void dispose() { }

    /**
     * Returning false tells JFace that no property change needs a cell label to be redrawn.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) { }

    @Override
    public Color getForeground(Object element, XViewerColumn xCol, int columnIndex) {
        // With colours switched off, the superclass colour is always used.
        if (!_show_colors) return super.getForeground(element, xCol, columnIndex);

        Color fg = ((FieldElement)element).getForeground();
        if (fg == null) {
            return super.getForeground(element, xCol, columnIndex);
        }
        return fg;
    }


    @Override
    public Color getBackground(Object element, XViewerColumn xCol, int columnIndex) {
        if (!_show_colors) return super.getBackground(element, xCol, columnIndex);

        Color bg = ((FieldElement)element).getBackground();
        // Example: an Auto element has no background index, so it gets the default background and
        // only the foreground from the cache.
        if (bg == null) {
            return super.getBackground(element, xCol, columnIndex);
        }
        return bg;
    }

    private boolean _show_colors;
}
