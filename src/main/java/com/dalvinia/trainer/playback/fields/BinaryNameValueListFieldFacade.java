/*
 * Presents a parsed list of name-value fields as a facade whose children are
 * NameValueBinaryFieldFacade objects, built fresh on each getChildren call from the list field's
 * current children.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * A list facade of NameValue binary facades
 */
public class BinaryNameValueListFieldFacade extends ListBinaryFieldFacade implements ListFieldFacade
{
    public BinaryNameValueListFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID relative_uid, String name,
            ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> field)
    {
        super(parent, relative_uid, name, field);
    }

    @SuppressWarnings("unchecked")
    private ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> getListField()
    {
        // The cast is unchecked; it holds as long as getField returns the list field given to the
        // constructor.
        return (ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> )getField();
    }
    
    public List<NameValueBinaryFieldFacade> getChildren()
    {
        List<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> children = getListField().getChildren();
        List<NameValueBinaryFieldFacade> fields = new ArrayList<NameValueBinaryFieldFacade>(children.size());
        ListIterator<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> li = children.listIterator();
        while (li.hasNext()) {
            // The index is read before next(), so it matches the element returned: the first child
            // gets relative uid 0, the second 1.
            int i = li.nextIndex();
            fields.add( wrapChild(new FieldFacadeRelativeUID(i), getName(this.getDisplayName(), i), li.next()));
        }
        return fields;
    }
}
