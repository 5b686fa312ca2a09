package com.dalvinia.net.http;

/**
 * Stores a map of information about a single HTTP header.  This information
 * is used to look up header names, values, etc.
 */
class HeaderMap
{
    /**
     * All offsets index the byte array this map was parsed from and are meaningless for any other
     * array.
     */
    public void setValues(int header_start, int header_len, int name_len, int value_start, int value_len, HeaderID id)
    {
        _header_start = header_start;
        _header_len = header_len;
        _name_len = name_len;
        _value_start = value_start;
        _value_len = value_len;
        _header_id = id;
    }
    
    /** index in source where the entire header starts (name)*/
    int _header_start;
    
    /** length of entire header in source */
    int _header_len;

    /** length of the name */
    int _name_len;
    
    /** index where the value starts in the source */
    int _value_start;
    
    /** length of the value */
    int _value_len;
    
    /** the header ID */
    HeaderID _header_id;
}
