package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.FieldFacadeRelativeUID;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.ParsedListStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.StringFieldFacade;
import com.dalvinia.trainer.playback.fields.StringValueFieldData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Base parser for patternized generation of child fields according to a regular expression.
 * 
 * @see PatternizedAnonymousUsageDetector
 *
 */
public abstract class PatternizedParser extends CustomFieldConfigurationRule implements StringParser {
	private final Pattern _parent_value_match;
	private final Pattern _parent_name_match;
	protected final Pattern _splitter;
	private final FieldFacadeRelativeUID _identity;
	
	public PatternizedParser(Properties props) {
		super(props);
		// Both parent patterns are optional; when present they must match the whole name or value,
		// not just part of it.
		_parent_name_match = optionalPattern(props, "parent.name.pattern");
		_parent_value_match = optionalPattern(props, "parent.value.pattern");
		_identity = new FieldFacadeRelativeUID("patternized", props);
		try {
			// Pattern.compile throws NullPointerException for a missing property; turning it into
			// IllegalArgumentException lets file loading report the file with a plain message.
			_splitter = Pattern.compile(props.getProperty("detector.pattern"));
		} catch(NullPointerException npe) {
			throw new IllegalArgumentException("Missing required field detector.pattern");
		}
	}

	@Override
	public boolean shouldParse(StringFieldFacade field) {
		// A name filter is checked first; a field with no name fails it.
		if(_parent_name_match != null) {
			String name = FieldFacades.lookupName(field);
			if(name == null || !_parent_name_match.matcher(name).matches()) {
				return false;
			}
		}
		String value = field.getStringValue();
		// A null value is never parsed, whatever the patterns.
		if(value == null) {
			return false;
		}
		boolean accept = true;
		// A value pattern has priority. With no parent patterns at all, the field is accepted only
		// if the splitter finds at least one match. With only a name pattern, any non-null value
		// is accepted.
		if(_parent_value_match != null) {
			accept = _parent_value_match.matcher(value).matches();
		} else if(_parent_name_match == null) {
			accept = _splitter.matcher(value).find();
		} // else don't match value when the user wants to only match names
		return accept;
	}

	@Override
	public ParsedStringFieldData parse(StringValueFieldData host) {
		List<ParsedStringFieldData> children = new ArrayList<>();
		String value = host.getValue();
		gatherChildren(value, children);
		// The root spans the whole value at offset 0; children carry their match offsets within
		// it.
		return new ParsedListStringFieldData<ParsedStringFieldData>(value, 0, children);
	}
	
	protected void gatherChildren(String fieldvalue, List<ParsedStringFieldData> children) {
		Matcher matcher = _splitter.matcher(fieldvalue);
		// Matcher.find moves past zero-length matches, so an empty-matching pattern still ends,
		// though it may produce empty children.
		while(matcher.find()) {
			ParsedStringFieldData child = createChild(matcher);
			if(child != null) {
				children.add(child);
			}
		}
	}
	
	@Override
	public FieldFacadeRelativeUID getIdentity() {
		return _identity;
	}
	
	/** Construct a field to describe a specific match.
	 * 
	 * @param matched a match as a MatchResult.
	 * @return an instance wrapping the pattern match, or null if the match should not produce a field.
	 */
	protected abstract ParsedStringFieldData createChild(MatchResult matched);
}
