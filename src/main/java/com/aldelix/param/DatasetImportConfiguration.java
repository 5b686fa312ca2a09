/*
 * Holds the options for importing a delimited text file as a dataset, and stores them in or loads
 * them from a PropertiesStore under the key constants below; save and read handle the same fields
 * with the same keys.
 */
package com.aldelix.param;

import com.dalvinia.util.PropertiesStore;

import java.io.Serializable;

/**
 * Settings for importing a text file as a DataSet into a DatasetRepository.
 */
public class DatasetImportConfiguration implements Serializable
{
    static final long serialVersionUID = 9053873545663372806L;

    public String _name = null;
    public String _filename = null;
    /**
     * The default separator is a comma alone, while read falls back to a comma followed by a space
     * when no separators property is stored.
     */
    public char[] _separators = { ',' };
    public boolean _trim_spaces = true;
    public boolean _trim_quotes = true;
    public boolean _use_first_row = false;
    /**
     * Without an initializer this starts false, the same default read uses.
     */
    public boolean _new_set;
    public boolean _parse_escaped_chars = false;

    public void save(PropertiesStore props)
    {
        if (_name != null) props.setStringProperty(NAME_PROP, _name);
        if (_filename != null) props.setStringProperty(FILENAME_PROP, _filename);
        // An empty separator array is stored as an empty string, so read gives back an empty array
        // rather than the fallback.
        if (_separators.length > 0)
        {
            props.setStringProperty(SEPARATORS_PROP, new String(_separators));
        }
        else
        {
            props.setStringProperty(SEPARATORS_PROP, "");
        }
        props.setBooleanProperty(TRIM_PROP, _trim_spaces);
        props.setBooleanProperty(TRIM_QUOTES_PROP, _trim_quotes);
        props.setBooleanProperty(FIRST_ROW_PROP, _use_first_row);
        props.setBooleanProperty(NEW_SET_PROP, _new_set);
        props.setBooleanProperty(PARSE_ESCAPED_CHARS_PROP, _parse_escaped_chars);
    }

    public void read(PropertiesStore props)
    {
        // Properties missing from the store reset each field to its default instead of keeping the
        // current value, so name and filename become null.
        _name = props.getStringProperty(NAME_PROP, null);
        _filename = props.getStringProperty(FILENAME_PROP, null);
        String separators = props.getStringProperty(SEPARATORS_PROP, ", ");
        _separators = separators.toCharArray();
        _trim_spaces = props.getBooleanProperty(TRIM_PROP, true);
        _trim_quotes = props.getBooleanProperty(TRIM_QUOTES_PROP, true);
        _use_first_row = props.getBooleanProperty(FIRST_ROW_PROP, false);
        _new_set = props.getBooleanProperty(NEW_SET_PROP, false);
        _parse_escaped_chars = props.getBooleanProperty(PARSE_ESCAPED_CHARS_PROP, false);
    }

    public static final String NAME_PROP = "name";
    public static final String FILENAME_PROP = "filename";
    public static final String SEPARATORS_PROP = "separators";
    public static final String TRIM_PROP = "trim";
    public static final String TRIM_QUOTES_PROP = "trimq";
    public static final String FIRST_ROW_PROP = "first_row";
    public static final String NEW_SET_PROP = "new_set";
    public static final String PARSE_ESCAPED_CHARS_PROP = "parse_escaped_chars";
}
