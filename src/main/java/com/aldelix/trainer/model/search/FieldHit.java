/*
 * Records a search match inside a named form field, query parameter or other field, and writes it
 * as a single display line. The line is built from a localized label chosen by the field type, an
 * optional column, and then name=value, with the value trimmed around the match by the inherited
 * trimForDisplay.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A search hit within a form field, query parameter or other field.
 */
public class FieldHit extends SearchHit {
    enum FieldType {
        FORM, QUERY, OTHER
    } ;

    public FieldHit(WebPage page,
                    HttpTransaction transaction,
                    FieldType type, 
                    String name,
                    String value,
                    int value_index) {
        // The response flag is always false, so every field hit is treated as coming from the
        // request side.
        super(page, transaction, false);
        _type = type;
        _name = name;
        _value = value;
        _value_index = value_index;
    }

    /* (non-Javadoc)
     * @see com.aldelix.trainer.model.search.SearchHit#getDisplaySnippet(int, java.lang.StringBuffer)
     */
    public void getDisplaySnippet(int preferred_length,
                                  StringBuffer buffer) {
        // Display looks like (value match at column 3):
        //      form field (col 3) : name=value
        //
        if (_type == FieldType.FORM) {
            buffer.append(TextFactory.getText("form_field"));
        }
        else if (_type == FieldType.QUERY) {
            buffer.append(TextFactory.getText("query_parameter"));
        }
        else if (_type == FieldType.OTHER) {
            buffer.append(TextFactory.getText("field"));
        }

        // A negative index leaves out the column part, and trimForDisplay then keeps only the head
        // of the value.
        if (_value_index >= 0) {
            buffer.append(" (");
            buffer.append(TextFactory.getText("col"));
            buffer.append(" ");
            buffer.append(_value_index);
            buffer.append(")");
        }

        buffer.append(" : ");
        buffer.append(_name);
        buffer.append("=");
        // Only the value is held to preferred_length, so the whole line can be longer. For
        // example, a 150-character value with its match at column 10 and a length of 100 shows the
        // first 99 characters followed by the ellipsis text.
        buffer.append(trimForDisplay(_value, _value_index, preferred_length));
    }

    private String _value;
    private String _name;
    private int _value_index;
    private FieldType _type;
}
