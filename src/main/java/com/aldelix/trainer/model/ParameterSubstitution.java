/*
 * Holds one parameter substitution: its name, description, source, the value seen in the
 * recording, the value used in its place, a segment code, and optional dataset and column names.
 * The class has no setters, so its state is set once by a constructor or by readObject.
 * Serialization goes through serialPersistentFields with readFields/writeFields keyed by the
 * FIELD_ constants. The stream layout therefore depends on those names rather than on the Java
 * fields, and a field missing from a stream comes back as null or 0.
 */
package com.aldelix.trainer.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;

/**
 * Represents a single parameter substitution - a record of parameter's original value as found in the recording
 * and its replacement value used during playback.
 *
 *
 */
public class ParameterSubstitution implements Serializable
{
    /**
     * Delegates to the full constructor with dataset name and column name left null.
     */
    public ParameterSubstitution(String name, String description, String source,
                                 String recordedValue, String substitutedValue, int segment)
    {
        this(name, description, source, recordedValue, substitutedValue, segment, null, null);
    }

    public ParameterSubstitution(String name, String description, String source,
                                 String recordedValue, String substitutedValue, int segment,
                                 String datasetName, String columnName)
    {
        _name = name;
        _description = description;
        _source = source;
        _recorded_value = recordedValue;
        _substituted_value = substitutedValue;
        _segment = segment;
        _dataset_name = datasetName;
        _column_name = columnName;
    }

    public String getName()
    {
        return _name;
    }

    public String getDescription()
    {
        return _description;
    }

    public String getSource()
    {
        return _source;
    }

    public String getRecordedValue()
    {
        return _recorded_value;
    }

    public String getSubstitutedValue()
    {
        return _substituted_value;
    }

    public int getSegment()
    {
        return _segment;
    }

    /**
     * Maps the segment code to a display label, e.g. 1 gives "Header" and 0 gives "URL" for the
     * start line. Any code other than 0, 1 or 2 gives "Unknown".
     */
    public String getSegmentName()
    {
        switch (_segment)
        {
            case SEGMENT_START_LINE:
                return "URL";

            case SEGMENT_HEADER:
                return "Header";

            case SEGMENT_BODY:
                return "Body";

            default:
                return "Unknown";
        }
    }

    public String getDatasetName()
    {
        return _dataset_name;
    }

    public String getColumnName()
    {
        return _column_name;
    }

    @Override
    public String toString()
    {
        // For name "id", recorded "42" and substituted "77" this yields "ParameterSubstitution[id:
        // 42 -> 77]". Description, source, segment and dataset are left out, and null values print
        // as "null".
        return new StringBuilder("ParameterSubstitution[")
          .append(_name). append(": ")
          .append(_recorded_value).append(" -> ")
          .append(_substituted_value)
          .append("]").toString();
    }

    ///
    /// Serialization stuff.
    ///
    
    private void readObject(ObjectInputStream s) throws IOException,
        ClassNotFoundException
    {
        // readFields reads by the names in serialPersistentFields. Each get with a default returns
        // that default when the stream carries no such field, so a stream lacking the dataset
        // fields yields null for both.
        ObjectInputStream.GetField fields = s.readFields();

        _name = (String) fields.get(FIELD_NAME, null);
        _description = (String) fields.get(FIELD_DESCRIPTION, null);
        _source = (String) fields.get(FIELD_SOURCE, null);
        _recorded_value = (String) fields.get(FIELD_RECORDED_VALUE, null);
        _substituted_value = (String) fields.get(FIELD_SUBSTITUTED_VALUE, null);
        // A missing segment defaults to 0, which is SEGMENT_START_LINE, so getSegmentName reports
        // "URL" for it.
        _segment = fields.get(FIELD_SEGMENT, 0);
        _dataset_name = (String)fields.get(FIELD_DATASET_NAME, null);
        _column_name = (String)fields.get(FIELD_COLUMN_NAME, null);
    }

    private void writeObject(ObjectOutputStream s) throws IOException
    {
        // Every put name must match a serialPersistentFields entry of the same type, or
        // PutField.put throws IllegalArgumentException.
        ObjectOutputStream.PutField fields = s.putFields();

        fields.put(FIELD_NAME, _name);
        fields.put(FIELD_DESCRIPTION, _description);
        fields.put(FIELD_SOURCE, _source);
        fields.put(FIELD_RECORDED_VALUE, _recorded_value);
        fields.put(FIELD_SUBSTITUTED_VALUE, _substituted_value);
        fields.put(FIELD_SEGMENT, _segment);
        fields.put(FIELD_DATASET_NAME, _dataset_name);
        fields.put(FIELD_COLUMN_NAME, _column_name);
        
        // Nothing reaches the stream until writeFields runs, so it must follow all the puts.
        s.writeFields();
    }

    /** Needed for Serializable compatibility. */
    private static final ObjectStreamField[] serialPersistentFields =
    {
        new ObjectStreamField(ParameterSubstitution.FIELD_NAME, String.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_DESCRIPTION, String.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_SOURCE, String.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_RECORDED_VALUE, String.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_SUBSTITUTED_VALUE, String.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_SEGMENT, int.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_DATASET_NAME, String.class),
        new ObjectStreamField(ParameterSubstitution.FIELD_COLUMN_NAME, String.class),
    };

    /**
     * The serial form is governed by serialPersistentFields, not by these declarations.
     */
    private String _name;
    private String _description;
    private String _source;
    private String _recorded_value;
    private String _substituted_value;
    private int _segment;
    private String _dataset_name;
    private String _column_name;

    /**
     * Segment codes stored in _segment and turned into labels by getSegmentName.
     */
    public static final int SEGMENT_START_LINE = 0;

    public static final int SEGMENT_HEADER = 1;

    public static final int SEGMENT_BODY = 2;

    /**
     * Source labels; the constructor does not check that the given source is one of them.
     */
    public static final String SOURCE_VARIABLE = "Variable";

    public static final String SOURCE_DATASET = "Dataset";
    
    public static final String SOURCE_COOKIE = "Cookie";

    public static final String SOURCE_EXTRACTOR = "Extractor";
    
    /**
     * Changing this value makes streams written with the current value fail with
     * InvalidClassException on read.
     */
    private static final long serialVersionUID = 1;

    /**
     * These strings are the keys in the stream. Renaming one makes existing streams read back that
     * field as its default instead of the stored value.
     */
    private static final String FIELD_NAME = "_name";

    private static final String FIELD_DESCRIPTION = "_description";

    private static final String FIELD_SOURCE = "_source";

    private static final String FIELD_RECORDED_VALUE = "_recorded_value";

    private static final String FIELD_SUBSTITUTED_VALUE = "_substituted_value";

    private static final String FIELD_SEGMENT = "_segment";

    private static final String FIELD_DATASET_NAME = "_dataset_name";

    private static final String FIELD_COLUMN_NAME = "_column_name";
}
