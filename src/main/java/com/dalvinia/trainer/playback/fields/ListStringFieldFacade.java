/*
 * Presents a parsed string list as facades. Each child is wrapped with its index as relative UID
 * and a bracketed index such as "[0]" as its name. Inserting and deleting children are not
 * supported, and both throw UnsupportedOperationException.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ListStringFieldFacade extends CompositeStringFieldFacade implements ListFieldFacade {
    public ListStringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name, ParsedListStringFieldData<?> field) {
        super(parent, relative_uid, name, field);
    }

    private ParsedListStringFieldData<?> getListField() {
        return (ParsedListStringFieldData<?>)getField();
    }

    @Override
    public List<? extends StringFieldFacade> getChildren() {
        List<? extends StringValueFieldData> children = getListField().getChildren();
        List<StringFieldFacade> fields = new ArrayList<>(children.size());
        ListIterator<? extends StringValueFieldData> li = children.listIterator();
        while (li.hasNext()) {
            // nextIndex is read before next(), so i is the index of the element that next() is
            // about to return.
            int i = li.nextIndex();
            fields.add(wrapChild(new FieldFacadeRelativeUID(i), getName(i), li.next()));
        }
        return fields;
    }

    protected static String getName(int index) {
        // The shared MessageFormat is locked because MessageFormat is not thread-safe.
        synchronized (INDEXED_NAME) {
            return INDEXED_NAME.format(new Object[]{index});
        }
    }

    /**
     * Formats the index as an integer in the default locale inside square brackets; for example, 3
     * gives "[3]".
     */
    private static final MessageFormat INDEXED_NAME = new MessageFormat("[{0,number,integer}]");

    @Override
    public void insertChild(int i, DataSource ds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void deleteChild(int i) {
        throw new UnsupportedOperationException();
    }

}
