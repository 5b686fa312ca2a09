package com.dalvinia.net.http.parsing;

/**
 * Body field spanning the whole body received so far, from offset 0; it has no name part.
 */
public class CumulativeBodyField
    extends ByteArrayMappedField
{
    /** Constructor must be called with the total length of the message body so far. **/
    public CumulativeBodyField( int content_length )
    {
        _start = 0;
        _length = content_length;
    }
    
    @Override
    public int getFieldValueStart()
    {
        return _start;
    }

    public int getFieldValueLength()
    {
        return _length;
    }

    /**
     * -1 and the zero length below mark that this field carries no name.
     */
    public int getFieldNameStart()
    {
        return -1;
    }

    public int getFieldNameLength()
    {
        return 0;
    }

    public boolean isFieldNameValuePair()
    {
        return false;
    }
}
