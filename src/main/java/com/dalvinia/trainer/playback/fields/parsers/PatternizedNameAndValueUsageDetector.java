/*
 * Turns each regex match into a user-defined name/value pair, using two capture groups chosen by
 * properties (1 and 2 by default). The constructor checks that the two group numbers are distinct
 * and positive. Matches where either group did not take part produce null.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;

import java.util.Properties;
import java.util.regex.MatchResult;

/**
Via existing regex properties files
*/
public class PatternizedNameAndValueUsageDetector
	extends PatternizedParser
{
	public static boolean isParserType(String type) {
		if (	"PatternizedNameAndValueUsageDetector".equals(type)
			||	"pnavud".equalsIgnoreCase(type)
		) {return true;}
		return false;
	}
	
	public PatternizedNameAndValueUsageDetector(Properties props) {
		super(props);
		_name_group = getIntProp(props, "detector.pattern.name.group", 1);
		_value_group = getIntProp(props, "detector.pattern.value.group", 2);
		
		validateGroups();
	}
	private static int getIntProp(Properties props, String key, int def) {
		String specified = props.getProperty(key);
		// A non-numeric value throws NumberFormatException, which is an IllegalArgumentException.
		if (specified != null) {def = Integer.parseInt(specified);}
		return def;
	}
	private void validateGroups() {
		if (	_name_group <= 0
			|	_value_group <= 0
			|	_name_group == _value_group
		) {
			throw new IllegalArgumentException("Name and value must be different positive integers");
		}
	}

	@Override
	protected ParsedStringFieldData createChild(MatchResult matched) {
		// Example: (\w+)=(\w*) matching "id=7" at offset 5 gives name "id" at 0, value "7" at 3,
		// and the pair at 5. An empty value is kept, since it is "" rather than null.
		String name = matched.group(_name_group);
		if (name == null) {return null;}
		String value = matched.group(_value_group);
		if (value == null) {return null;}
		
		final int matchoffset = matched.start();// same as matched.start(0);
		
		BaseParsedStringFieldData name_field= new BaseParsedStringFieldData(name
			,matched.start(_name_group) - matchoffset
		);
		name_field.addType(FieldType.UserDefined);
		
		BaseParsedStringFieldData value_field= new BaseParsedStringFieldData(value
			,matched.start(_value_group) - matchoffset
		);
		value_field.addType(FieldType.UserDefined);
		
		NameValueStringFieldData<BaseParsedStringFieldData> field
			= new NameValueStringFieldData<BaseParsedStringFieldData>(matched.group(), matchoffset, name_field, value_field);
		field.addType(FieldType.UserDefined);
		
		return field;
	}
	

	/**
	 * Capture group numbers for the name and the value, fixed at construction.
	 */
	private final int _name_group;
	private final int _value_group;

	@Override public ParserConfiguration getConfiguration() {
		return null;
	}
}
