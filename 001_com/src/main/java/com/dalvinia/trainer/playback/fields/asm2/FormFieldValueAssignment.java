package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HtmlInputFieldExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * Represents an assignment that is relative to the value of a certain form field. This assignment type is sort of like
 * a {@link CompoundFieldAssignment}, except that it should only ever be used when the value being assigned to is *not*
 * the form field value. It's sort of like a reference to a value by another name.
 * <p>
 * For example, the field value "ASDF" might be associated with two field names: "a" and "aa". In the response with the
 * form that contains that field, [{@code <input type="hidden" name="a" value="ASDF"/>
 * <input type="hidden" name="aa" value="ASDF"/>}], the point being that "aa" has the same value as "a". If I create a
 * normal {@link SingleExtractorAssignment}, then "aa" ends up having a direct dependecy on the response where the value
 * is encountered. This type of assignment makes it so that "aa" has a dependency on "a" instead.
 * </p>
 */
public class FormFieldValueAssignment extends SingleExtractorAssignment {
	/**
	 * The match count is passed to the extractor and is part of equality and the hash code.
	 */
	public FormFieldValueAssignment(AssignmentSource source, FieldFacade field_name, int matches) {
		super(source);
		if (field_name == null) {
			throw new NullPointerException("field name");
		}
		_field_name = field_name;
		_match_count = matches;
	}

	@Override
	protected HttpExtractor createExtractor(String varname) {
		// The name is read from the name field each time an extractor is made, so a later change
		// to that field is picked up.
		return new HtmlInputFieldExtractor(_field_name.getCurrentSource(true), varname, _match_count);
	}

	@Override
	public Set<FieldFacade> getDependancies() {
		// The only dependency is the name field, not the response the value appeared in.
		return Collections.singleton(_field_name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}

		FormFieldValueAssignment that = (FormFieldValueAssignment) obj;

		return _match_count == that._match_count && _field_name.equals(that._field_name);
	}

	@Override
	public int hashCode() {
		// Built from the same parts that equals compares.
		return (super.hashCode() ^ _field_name.hashCode()) + _match_count;
	}

	// BEGIN FIELDS
	private final FieldFacade _field_name;
	private final int _match_count;
	// END FIELDS
}
