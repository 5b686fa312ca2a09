package com.dalvinia.net.http.parsing;

/**
 * A field within a multipart/form-data body.  It is very similar to a
 * ByteArrayMappedField, differing by mapping to the file's data instead
 * of the value part of the field (which is often just the filename).
 */
public class PartField extends ByteArrayMappedField {
    /**
     * The name goes in the inherited _start and _length. The value offsets point at the file's
     * data rather than at the field's value text.
     */
    public PartField(int name_start, int name_length, int value_start, int value_length)
    {
        _start = name_start;
        _length = name_length;
        _file_start = value_start;
        _file_length = value_length;
    }

    public int getFieldValueStart() {
        return _file_start;
    }

    public int getFieldValueLength() {
        return _file_length;
    }

    private int _file_start;
    private int _file_length;
}
