/*
 * Records where an attribute's name and value sit inside a byte array as start offsets and byte
 * lengths, and holds no reference to the array, so toString must be handed the same array the
 * offsets were measured against.
 */
package com.dalvinia.net.http.parsing;

/**
 * Utility container to keep track of where a text attribute/value pair
 * is found within a byte array.
 */
class AttributeMap
{
    // ==========================================================================
    // INSTANCE VARIABLES:
    // ==========================================================================
    public int _name_start = 0;
    /**
     * Lengths count bytes, not characters, and each start is an index into that external array.
     */
    public int _name_length = 0;
    public int _value_start = 0;
    public int _value_length = 0;

    // ==========================================================================
    // CONSTRUCTION:
    // ==========================================================================
    /**
     * Basic constructor to set all values on all members.
     */
    public AttributeMap( int name_start,
                         int name_length,
                         int value_start,
                         int value_length )
    {
        _name_start = name_start;
        _name_length = name_length;
        _value_start = value_start;
        _value_length = value_length;
    }

    // ==========================================================================
    // PUBLIC METHODS:
    // ==========================================================================
    /**
     * Returns a debugging string.
     */
    public String toString( byte[] text_bytes )
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append( "Attribute " );
        // The String constructor decodes with the platform default charset and throws
        // IndexOutOfBoundsException when a start plus its length passes the array's end; for the
        // bytes "a=b" with offsets 0,1,2,1 the result is "Attribute a=b; name: start=0, length=1;
        // value: start=2, length=1".
        buffer.append( new String( text_bytes, _name_start, _name_length ) );
        buffer.append( "=" );
        buffer.append( new String( text_bytes, _value_start, _value_length ) );
        buffer.append( "; name: start=" );
        buffer.append( _name_start );
        buffer.append( ", length=" );
        buffer.append( _name_length );
        buffer.append( "; value: start=" );
        buffer.append( _value_start );
        buffer.append( ", length=" );
        buffer.append( _value_length );
        return buffer.toString();
    }
}
