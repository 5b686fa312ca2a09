/*
 * Holds the table's rows in one list and serves them to a JFace table viewer, either lazily by
 * index for virtual tables or as a whole array otherwise. TableManager creates it and forwards its
 * add, remove, replace and input calls here; every change updates the list first, then the
 * viewer's item count or items. Cell text, images and colours come from the manager's listener, so
 * a valid manager is needed until dispose() clears it.
 */
package com.dalvinia.swt.table;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

public class TableManagerContentProvider
    implements ILazyContentProvider,
               IStructuredContentProvider {

    private TableManager _manager;
    private ArrayList _input;

    public TableManagerContentProvider(TableManager manager) {
        _manager = manager;
        _input = new ArrayList();
    }

    /**
     * Matches by equals(), so the first equal row wins; -1 when absent.
     */
    int indexOf(Object item) {
        return _input.indexOf(item);
    }

    public Object[] getElements(Object inputElement) {
        return _input.toArray();
    }

    /**
     * After this, any other call fails, since both the manager and the list are gone.
     */
    public void dispose() {
        _manager = null;
        _input = null;
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // Input of any other type leaves the current list untouched.
        if (newInput instanceof Object[]) {
            Object[] input = (Object[])newInput;
            _input = new ArrayList();
            for (int i = 0; i < input.length; i++) {
                _input.add(input[i]);
            }
        }
    }

    public void newInput(Object[] data) {
        StructuredViewer viewer = _manager.getViewer();
        if (viewer instanceof TableViewer) {
            // Avoid redrawing while loading content
            ((TableViewer) viewer).getTable().setRedraw(false);
            // Remove current items from list
            ((TableViewer) viewer).remove(_input.toArray());
            // Clean out the tableitems
            ((TableViewer) viewer).getTable().removeAll();
            // Start a fresh list
            _input = new ArrayList();
            // Add new elements to list
            for (int i = 0; i < data.length; i++) {
                _input.add(data[i]);
            }
            // A virtual table only learns its row count here; rows are filled later through
            // updateElement().
            if (_manager.usingAsBaseStyle(SWT.VIRTUAL)) {
                ((TableViewer) viewer).setItemCount(_input.size());
            }
            // Get the list to get reloaded
            ((TableViewer) viewer).refresh(true);
            // Start redraw
            ((TableViewer) viewer).getTable().setRedraw(true);
        }
    }

    public void setInput(Object[] data) {
        _input.clear();
        for (int i = 0; i < data.length; i++) {
            _input.add(data[i]);
        }
        ((TableViewer) _manager.getViewer()).setInput(data);
    }

    public void updateElement(int i) {
        // The viewer calls this for each virtual row it needs to show; the index must be within
        // the list.
        Object item = _input.get(i);
        ((TableViewer) _manager.getViewer()).replace(item, i);

        // Let the creator know that a table item has been initialized
        _manager.getListener().initializeItem(item);
    }

    public void setData(TableItem item) {
        int number_cols =
            _manager.getColumnManager().getNumberColumns();
        TableManagerListener listener =
            _manager.getListener();
        Object data = item.getData();

        for (int j = 0; j < number_cols; j++) {
            String text = listener.getText(data, j);
            item.setText(j, text);
            item.setImage(j, listener.getImage(data, j));
            // Records each text length so the column manager can size columns, e.g. a 12-character
            // cell in column 2 adds 12 for that column.
            _manager.getColumnManager().addColSize(j, text.length());
        }
    }

    public void addItem(Object item) {
        // Virtual tables only need the item count updated;
        // other tables get the item added to the viewer.
        _input.add(item);
        TableViewer tv = (TableViewer)_manager.getViewer();
        if (_manager.usingAsBaseStyle(SWT.VIRTUAL)) {
            tv.setItemCount(_input.size());
        }
        else {
            tv.add(item);
        }
    }

    public void removeItem(Object object) {
        removeItems(new Object[] { object });
    }

    public void removeItems(Object[] items) {
        // Removes every row equal to any given item, not only the first match.
        _input.removeAll(Arrays.asList(items));
        if (_manager.usingAsBaseStyle(SWT.VIRTUAL)) {
            TableViewer tv = (TableViewer)_manager.getViewer();
            tv.setItemCount(_input.size());
        }
        update();
        ((TableViewer)_manager.getViewer()).getTable().setSelection(-1);
    }

    public void replaceItem(Object oi,Object ni) {
        // The old item must be in the list; indexOf() gives -1 otherwise, and set(-1) throws.
        int index = _input.indexOf(oi);
        _input.set(index,ni);
        updateElement(index);
    }

    public void update() {
        _manager.getViewer().refresh(true);
    }

    public TableViewer getViewer() {
        return (TableViewer)_manager.getViewer();
    }
}
