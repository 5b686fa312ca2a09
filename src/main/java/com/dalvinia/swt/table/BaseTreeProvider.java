/*
 * Supplies a JFace tree viewer with a single row holding one message: every content query returns
 * just that message, every element is reported as a leaf, and labels and tooltips repeat the
 * message. The text column chosen at construction is the only column whose label shows it;
 * findTooltip returns it for any column.
 */
package com.dalvinia.swt.table;

import com.dalvinia.swt.TooltipProvider;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class BaseTreeProvider implements ITreeContentProvider,
                                         ITableLabelProvider,
                                         TooltipProvider
{
    public BaseTreeProvider(String message, int text_column) {
        _message = message;
        _textColumn = text_column;
    }

    /**
     * Returns the message even though hasChildren reports false for every element.
     */
    public Object[] getChildren(Object element) {
        return new Object[] {_message};
    }

    public Object[] getElements(Object input_element) {
        return new Object[] {_message};
    }

    public Object getParent(Object element) {
        return null;
    }

    public boolean hasChildren(Object element) {
        return false;
    }

    public void dispose() {}

    public void inputChanged(Viewer viewer, Object old_input, Object new_input) {}

    public String findTooltip(Object element, int column)
    {
        return _message;
    }

    public Image getColumnImage(Object element, int column) {return null;}

    public String getColumnText(Object element, int column) {
        return column == _textColumn ? _message : null;
    }

    public void addListener(ILabelProviderListener listener) {}

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {}

    /**
     * Unlike findTooltip, gives null outside the text column, e.g. column 2 when the text column
     * is 0.
     */
    public String getTooltipText(Object element, int column_index) {
        return column_index == _textColumn ? _message : null;
    }

    public String getMessage() {
        return _message;
    }

    public int getTextColumn() {
        return _textColumn;
    }

    public String _message;

    public int _textColumn;
}
