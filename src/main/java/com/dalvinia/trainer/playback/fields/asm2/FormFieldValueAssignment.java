/*
 * Supplies a variable's value from a form input field found in an earlier response.
 * createExtractor builds an HtmlInputFieldExtractor from three things: the name field's current
 * data source, the variable name and a match count. The name field is the only dependency this
 * assignment reports. Equality and hashing add the name field and the match count to whatever the
 * superclass compares.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HtmlInputFieldExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * Represents an assignment value that is sourced by a POST form field value
 * that was found in a previous server response.
 */
public class FormFieldValueAssignment extends SingleExtractorAssignment
{
	private final FieldFacade _field_name;
	/**
	 * Passed unchanged to the extractor; no range is checked here.
	 */
	private final int _match_count;
	
	public FormFieldValueAssignment(AssignmentSource source, FieldFacade field_name, int matches)
	{
		super(source);
		if (field_name == null)
			throw new NullPointerException("field name");
		_field_name = field_name;
		_match_count = matches;
	}

	@Override
	protected HttpExtractor createExtractor(String varname)
	{
		return new HtmlInputFieldExtractor(
			_field_name.getCurrentSource(true), varname, _match_count);
	}

	@Override
	public Set<FieldFacade> getDependancies()
	{
		return Collections.singleton(_field_name);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if(!super.equals(obj))
			return false;

		FormFieldValueAssignment that = (FormFieldValueAssignment)obj;
		if (_match_count != that._match_count)
			return false;
		if (!_field_name.equals(that._field_name))
			return false;
		return true;
	}

	@Override
	public int hashCode()
	{
		return (super.hashCode() ^ _field_name.hashCode()) + _match_count;
	}
}
