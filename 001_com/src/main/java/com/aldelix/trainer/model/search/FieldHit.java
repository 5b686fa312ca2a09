/*
 * Describes a search match inside a named field and renders it as one line. The line holds a label
 * chosen by field type, an optional column number, then name=value, with the value trimmed to the
 * preferred length around the match position. The superclass always receives the hit as a
 * non-response hit.
 */
package com.aldelix.trainer.model.search;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

/**
 * A match within a web page's fields.
 */
public class FieldHit extends SearchHit {

	public FieldHit(WebPage page, HttpTransaction transaction, FieldType type, String name, String value, int value_index) {
		super(page, transaction, false);
		_type = type;
		_name = name;
		_value = value;
		_value_index = value_index;
	}
	
	/**
	 * A null _type appends no label, so the text then begins with " : ".
	 */
	public void getDisplaySnippet(int preferred_length, StringBuffer buffer) {
		if(_type == FieldType.FORM) {
			buffer.append(TextFactory.getText("form_field"));
		} else if (_type == FieldType.QUERY) {
			buffer.append(TextFactory.getText("query_parameter"));
		} else if(_type == FieldType.OTHER) {
			buffer.append(TextFactory.getText("field"));
		}
		// Any negative index hides the column label; with -1, trimForDisplay keeps the start of
		// the value instead of centring on a position.
		if(_value_index >= 0) {
			buffer.append(" (").append(TextFactory.getText("col")).append(" ").append(_value_index).append(")");
		}
		buffer.append(" : ").append(_name).append("=").append(trimForDisplay(_value, _value_index, preferred_length));
	}

	private FieldType _type; 
	private String _name;
	private String _value;
	private int _value_index;
	
	enum FieldType { FORM, QUERY, OTHER}
	
}
