package com.dalvinia.net.http.parsing;

public class FormField
    extends ByteArrayMappedField
{
    /**
     * Constructs a form field with optional name and value for reading.
     * Supports unencoded fields, split input like "=" or "name=" or "=value".
     * If equals_index is -1, this format is assumed.
     * Boundaries are coded as the offset to the beginning of the Field in the Buffer,
     * the length of the field, and the offset to the equals sign (or -1). 
     */
    public FormField( int start, int length, int equals_index )
    { 
        _start = start; 
        _length = length; 
        _equals_index = equals_index;
    }
    
    /**
     * Without '=' the whole field is the name and there is no value part.
     */
    public boolean isFieldNameValuePair() { return _equals_index == -1 ? false : true; }
    
    public int getFieldNameLength()
    {
        return ( _equals_index == -1 ? _length : _equals_index - _start ); 
    }

    public int getFieldValueStart() 
    { 
        return ( _equals_index == -1 ? -1 : _equals_index + 1 );
    }

    /**
     * For example, start 10, length 8 ("name=val"), '=' at 14 gives name length 4, value start 15,
     * value length 3.
     */
    public int getFieldValueLength() 
    { 
        return ( _equals_index == -1 ? 0 : _start + _length - ( _equals_index + 1 ) );
    }
    
    public boolean requiresUrlEncoding() { return true; }

    private int _equals_index;
}
