/*
 * Edits a Map as a two-column key/value table whose rows are the map's entrySet view, so removing
 * an entry from the item set or setting an entry's value changes the map itself. Key edits build a
 * new entry through a put on the map and swap it into the row, while value edits write through the
 * entry. A row whose key and value are both empty is dropped unless blank fields are kept.
 */
package com.dalvinia.swt.helpers;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.eclipse.core.runtime.Assert;

public class PropertyEditorTable extends SetEditorTable {
    /** Column number for the property keys. */
    public static final int COLUMN_KEY = 0;
    /** Column number for the property values. */
    public static final int COLUMN_VALUE = 1;

    private Map _properties;

    public PropertyEditorTable(Map properties) {
        super(properties.entrySet());
        _properties = properties;
    }

    public String getText(Object element, int column) {
        Map.Entry entry = (Map.Entry)element;
        switch (column) {
            case COLUMN_KEY:
                return entry.getKey().toString();
            case COLUMN_VALUE:
                return entry.getValue().toString();
            default:
                return null;
        }
    }

    /**
     * Puts the pair into the map and returns the matching entry found in the entry set; if the key
     * already existed, its old row is removed from the table first so the key shows only once.
     * NoSuchElementException is thrown if the put leaves no entry with that key.
     */
    private Map.Entry createEntry(String key, String value) {
        if (_properties.containsKey(key)) {
            for (Iterator i = getItems().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry)i.next();
                if (entry.getKey().equals(key)) {
                    _table_manager.removeItem(entry);
                    break;
                }
            }
        }
        _properties.put(key, value);
        for (Object item : getItems()) {
            Map.Entry entry = (Map.Entry) item;
            if (entry.getKey().equals(key))
                return entry;
        }
        throw new NoSuchElementException();
    }

    protected void changedValue(Map.Entry entry, String value) {
        entry.setValue(value);
    }

    protected Object createNewRowElement() {
        // Reuses an existing empty key: its row is removed and its value reset to empty before the
        // new row is added.
        return createEntry("", "");
    }

    public void textModified(Object element, int row, int column, String text) {
        Map.Entry entry = (Map.Entry)element;

        switch (column) {
            case COLUMN_KEY:
                if (entry.getKey().equals(text)) {
                    return;
                }
                Map.Entry newEntry = createEntry(text, entry.getValue().toString());
                _table_manager.replaceItem(entry, newEntry);
                getItems().remove(entry);
                entry = newEntry;
                break;
            case COLUMN_VALUE:
                changedValue(entry, text);
                break;
        }

        if (!_keep_blank_fields && ((String) entry.getKey()).length() == 0 && ((String) entry.getValue()).length() == 0) {
            _table_manager.removeItem(entry);
            getItems().remove(entry);
        }
    }
    
    /** 
     * Set a new properties map.
     * @param properties the new properties map; Never null.
     */
    public void setProperties(Map properties) {
        Assert.isNotNull(properties);
        if (properties == _properties) {
            return;
        }

        _properties = properties;
        setItems(properties.entrySet());
    }
}
