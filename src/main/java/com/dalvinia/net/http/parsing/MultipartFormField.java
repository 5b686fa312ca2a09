/*
 * Holds a form field from a multipart body as separate name and value ranges in a shared byte
 * array.
 */
package com.dalvinia.net.http.parsing;

public class MultipartFormField extends FormField
{
    public MultipartFormField(int name_start, int name_length,
                              int value_start, int value_length)
    {
        super(name_start, name_length, 0);
        _value_start = value_start;
        _value_length = value_length;
    }

    public boolean isFieldNameValuePair() {
        return true;
    }

    /**
     * The field range and the value range are the same, so either call yields the value bytes, not
     * the name.
     */
    public int getFieldStart() {
        return _value_start;
    }

    public int getFieldLength() {
        return _value_length;
    }

    public int getFieldNameStart() {
        return _start;
    }

    public int getFieldNameLength() {
        return _length;
    }

    public int getFieldValueStart() {
        return _value_start;
    }

    public int getFieldValueLength() {
        return _value_length;
    }

    public boolean requiresUrlEncoding() {
        return false;
    }

    private int _value_start;
    private int _value_length;
}
