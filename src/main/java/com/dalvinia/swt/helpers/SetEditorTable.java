/*
 * Base class for table editors over a Set: it owns a TableManager built with itself as the
 * listener, feeds it the set's elements as table input, and answers the manager's callbacks with
 * defaults that subclasses override. Subclasses supply new-row elements and handle edits;
 * finishing an edit and removeSelection set the public _changed flag.
 */
package com.dalvinia.swt.helpers;

import com.dalvinia.swt.ComboData;
import com.dalvinia.swt.table.TableManager;
import com.dalvinia.swt.table.TableManagerListener;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public abstract class SetEditorTable implements TableManagerListener
{
    public SetEditorTable(Set items) {
        _items = items;
        // _table_manager is already built here because field initializers run before the
        // constructor body, even though the field is declared at the end of the class.
        _table_manager.excludeBaseStyle(268435456);
    }

    public void dataChanged() {
        _changed = true;
    }
    
    public void removeSelection() {
        IStructuredSelection selection = (IStructuredSelection) _table_manager.getViewer().getSelection();
        // The selected elements leave the set before their rows leave the table.
        _table_manager.removeItems(removingElements(selection).toArray());
        dataChanged();
    }

    /**
     * Removes the selected elements from the set and returns them so the caller can drop the same
     * rows; subclasses may override to change what is removed.
     */
    protected Collection removingElements(IStructuredSelection selection) {
        List removing = selection.toList();
        _items.removeAll(removing);
        return removing;
    }

    public void updateElements()
    {
        _table_manager.setInput(getElements());
    }

    protected abstract Object createNewRowElement();

    public void createNewRow()
    {
        // The subclass's element is only added to the table here; whether it is also in the set
        // depends on the subclass.
        _table_manager.addItem(createNewRowElement(), _auto_edit_new_row);
    }

    public void columnModified(String name, Object element, int index) {}

    public void columnSelected(int column_index) {}

    public void editCompleted() {
        dataChanged();
    }

    public void editStarted() {}

    public RGB getBackground(Object element, int column_index) {return null;}

    public Listener getColumnListener(int column_index) {return null;}

    public ComboData getComboItems(int row, int column) {return null;}

    public Object[] getElements() {return _items.toArray();}

    public Object getEmptyRowItem() {return null;}

    public RGB getForeground(Object element, int column_index) {return null;}

    public Image getImage(Object element, int column_index) {return null;}

    public String getTooltip(Object element, int column_index) {return null;}

    public void handleEvent(Event event) {}

    public void initializeItem(Object element) {}

    public boolean isEditable(Object element, int column_index) {return true;}

    public void keyPressed(KeyEvent key_event, int row, int column, String current_contents) {}

    public void keyReleased(KeyEvent key_event, int row, int column, String current_contents) {}

    public boolean validToSave() {
        return false;
    }

    public Set getItems() {
        return _items;
    }

    protected void setItems(Set items) {
        Assert.isNotNull(items);
        // Passing the current set again skips the table refresh.
        if (_items == items) {
            return;
        }

        _items = items;
        updateElements();
    }

    public void setKeepBlankFields(boolean keepBlankFields) {
        _keep_blank_fields = keepBlankFields;
    }

    public void setAutoEditNewRows(boolean autoEdit) {
        _auto_edit_new_row = autoEdit;
    }

    public final TableManager _table_manager = new TableManager(this);

    private Set _items;
    public boolean _changed = false;
    protected boolean _keep_blank_fields = false;

    /**
     * Defaults to true, so each new row is passed to addItem with auto-edit on.
     */
    private boolean _auto_edit_new_row = true;
}
