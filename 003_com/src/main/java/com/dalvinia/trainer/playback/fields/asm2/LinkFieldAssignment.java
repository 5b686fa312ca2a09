/*
 * Wraps the settings for one ContentIndexedUrlExtractor (the parameter name, which match of it to
 * use, and whether the attribute is quoted) and builds that extractor when a field name is
 * supplied; equals and hashCode cover the same three settings.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.ContentIndexedUrlExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.Arrays;

/**
 * This FieldAssignment uses an ContentIndexedUrlExtractor to extract
 * field values
 * 
 * 
 * @invisible
 *
 */
class LinkFieldAssignment extends SingleExtractorAssignment {

	public LinkFieldAssignment(AssignmentSource source,
			byte[] linked_url_field_name, int match_num,
			boolean quoted_attribute) {
		super(source);
		_parameter_name = linked_url_field_name;
		_match_index = match_num;
		_quoted_attribute = quoted_attribute;
	}

	/**
	 * @invisible
	 */
	@Override
	protected HttpExtractor createExtractor(String field_name) {
		return new ContentIndexedUrlExtractor(_parameter_name, _match_index, 
				_quoted_attribute, field_name);
	}
	
	/**
	 * @invisible
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		// The settings are compared only after the superclass reports the two objects equal.
		if(!super.equals(obj)) return false;
		LinkFieldAssignment other = (LinkFieldAssignment) obj;
		// Arrays.equals compares the bytes, not array identity, so separate copies of one name
		// still match.
		return Arrays.equals(_parameter_name, other._parameter_name)
			&& _match_index == other._match_index
			&& _quoted_attribute == other._quoted_attribute;
	}

	/**
	 * @invisible
	 */
	@Override
	public int hashCode() {
		// The hash uses the same three fields that equals compares, so equal assignments hash
		// alike.
		return (super.hashCode() 
			^ Arrays.hashCode(_parameter_name)) 
			+ _match_index
			+ Boolean.valueOf(_quoted_attribute).hashCode();
	}


	private final byte[] _parameter_name;
	private final int _match_index;
	private final boolean _quoted_attribute;

}
