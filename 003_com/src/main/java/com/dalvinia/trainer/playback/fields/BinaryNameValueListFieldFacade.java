/*
 * Presents a parsed list of name-value pairs as a list facade whose children are wrapped as
 * name-value facades.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A list whose children are name-value pairs.
 */
public class BinaryNameValueListFieldFacade extends ListBinaryFieldFacade implements ListFieldFacade {
    public BinaryNameValueListFieldFacade(final BaseFieldFacade parent, final FieldFacadeRelativeUID relative_uid, final String name, final ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> field) {
        super(parent, relative_uid, name, field);
    }

    private ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> getListField() {
        return (ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>>)getField();
    }

    /**
     * Builds new wrappers on every call. Each child's relative UID is its list index, and its name
     * comes from getName, using this list's display name and that index.
     */
    @Override
    public List<NameValueBinaryFieldFacade> getChildren() {
        final List<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> children = getListField().getChildren();
        final List<NameValueBinaryFieldFacade> result = new ArrayList<NameValueBinaryFieldFacade>(children.size());
        ListIterator<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> iter = children.listIterator();
        while (iter.hasNext()) {
            // nextIndex is read before next, so the index matches the element that is wrapped.
            final int index = iter.nextIndex();
            NameValueBinaryFieldFacade wrapper = wrapChild(new FieldFacadeRelativeUID(index), getName(getDisplayName(), index), iter.next());
            result.add(wrapper);
        }
        return result;
    }
}
