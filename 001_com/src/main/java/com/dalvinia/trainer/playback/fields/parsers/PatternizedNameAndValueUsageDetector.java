/*
 * Turns each regular expression match in a string field into a UserDefined name/value child built
 * from two configured capturing groups. PatternizedParser runs the matching and drops every match
 * for which createChild returns null.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseParsedStringFieldData;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.NameValueStringFieldData;
import com.dalvinia.trainer.playback.fields.ParsedStringFieldData;

import java.util.Properties;
import java.util.regex.MatchResult;

/**
 * Detect regular expression matches in a field, producing name and value items
 * from two of the pattern's capturing groups.
 * 
 * 
 */
public class PatternizedNameAndValueUsageDetector extends PatternizedParser {
    private final int _name_group;
    private final int _value_group;
    public static boolean isParserType(String type) {
        return "PatternizedNameAndValueUsageDetector".equals(type) || "pnavud".equalsIgnoreCase(type);
    }
    
    public PatternizedNameAndValueUsageDetector(Properties props) {
        super(props);
        // The name group defaults to 1 and the value group to 2. A non-numeric setting throws
        // NumberFormatException, an IllegalArgumentException that
        // ParserRegistryConfiguration.loadCustomParsers catches.
        _name_group = getIntProp(props, "detector.pattern.name.group", 1);
        _value_group = getIntProp(props, "detector.pattern.value.group", 2);
        validateGroups();
    }

    @Override
    public ParserConfiguration getConfiguration() {
        // TODO Need to implement the ability to write this out.
        return null;
    }
    
    private static int getIntProp(Properties props, String key, int def) {
        String specified = props.getProperty(key);
        if(specified != null) {
            def = Integer.parseInt(specified);
        }
        return def;
    }
    
    private void validateGroups() {
        // Rejects zero, negative or equal group numbers, for example name 2 with value 2.
        if((_name_group <= 0) | (_value_group <= 0) | (_name_group == _value_group)) {
            throw new IllegalArgumentException("Name and value must be different positive integers");
        }
    }
    
    @Override
    protected ParsedStringFieldData createChild(MatchResult matched) {
        String name = matched.group(_name_group);
        // A group that did not take part in the match is null, and the match then yields no child.
        if(name == null) {
            return null;
        }
        String value = matched.group(_value_group);
        if(value == null) {
            return null;
        }
        int matchoffset = matched.start();
        // Name and value offsets are relative to the match start. For (\w+)=(\w+) on "x a=b" the
        // match starts at 2, the name "a" at 0 and the value "b" at 2, while the pair keeps offset
        // 2 within the field.
        BaseParsedStringFieldData name_field = new BaseParsedStringFieldData(name, matched.start(_name_group) - matchoffset);
        name_field.addType(FieldType.UserDefined);
        BaseParsedStringFieldData value_field = new BaseParsedStringFieldData(value, matched.start(_value_group) - matchoffset);
        value_field.addType(FieldType.UserDefined);
        NameValueStringFieldData<BaseParsedStringFieldData> field = new NameValueStringFieldData<>(matched.group(), matchoffset, name_field, value_field);
        field.addType(FieldType.UserDefined);
        return field;
    }
}
