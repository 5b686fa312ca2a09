/*
 * Edits a set of strings in a table: cell edits swap the old value for the new one in the set, and
 * rows come out sorted unless the set is already a SortedSet.
 */
package com.dalvinia.swt.helpers;

import java.util.Arrays;
import java.util.Set;
import java.util.SortedSet;

public class EditableList extends SetEditorTable {
    public EditableList(Set set) {
        super(set);
    }

    public boolean addItem(String string) {
        return getItems().add(string);
    }

    public Object[] getElements() {
        Object[] elements = super.getElements();

        if (!(getItems() instanceof SortedSet)) {
            Arrays.sort(elements);
        }

        return elements;
    }

    protected Object createNewRowElement() {
        return "";
    }

    public String getText(Object element, int column) {
        return element.toString();
    }

    public void textModified(Object element, int row, int col, String value) {
        // Editing "a" to "b" in {a, b}: "a" is removed, adding "b" returns false, so the row is
        // dropped and the set ends as {b}.
        getItems().remove(element);

        boolean added = _keep_blank_fields || value.length() > 0;
        if (added) {
            added &= addItem(value);
        }

        if (added) {
            _table_manager.replaceItem(element, value);
        } else {
            _table_manager.removeItem(element);
        }
    }

    public void setItems(Set items) {
        super.setItems(items);
    }
}
