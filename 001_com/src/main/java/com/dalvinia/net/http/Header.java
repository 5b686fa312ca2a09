package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.HeaderParser;

/**
 * Represents a single header in an HTTP protocol message.
 */
public class Header
{
    /**
     * Construct a header object with the specified name and value.
     *
     * This constructor should only be used when a header needs to be
     * constructed from scratch.  The other constructor, which reads out
     * of a HeaderSet, will give better performance.
     *
     * @param name
     * @param value
     */
    public Header(String name, String value)
    {
        _name = name;
        _value = value;
    }

    /**
     * Construct a header based on a header ID.  This is useful for creating a filter to
     * set a standardized header.
     * @param header_id
     * @param value
     */
    public Header(HeaderID header_id, String value)
    {
        _name = header_id.getName();
        _value = value;
    }

    /**
     * Create a header out of a HeaderSet.
     * @param source
     * @param map
     */
    public Header(byte[] source, HeaderMap map)
    {
        // Name and value are decoded from source only on first access and then cached; later
        // changes to the source bytes are not seen afterwards.
        _source = source;
        _map = map;
    }
    
    /**
     * Get the name of this header.
     * @return String
     */
    public String getName()
    {
        if (_name == null && _source != null)
        {
            // Decodes with the platform default charset.
            _name = new String(_source, _map._header_start, _map._name_len);
        }
        return(_name);
    }

    /**
     * Set the name of this header.
     * @param name
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Get the value of this header.
     * @return String
     */
    public String getValue()
    {
        if (_value == null && _source != null)
        {
            _value = new String(_source, _map._value_start, _map._value_len);
        }
        return(_value);
    }

    /**
     * Set the value for this header.
     * @param value
     */
    public void setValue(String value)
    {
        _value = value;
    }

    /**
     * A constructed header prints as "name: value". A parsed one prints its raw bytes from the
     * name start to the value end, so setName/setValue changes are not shown and the original
     * spacing is kept.
     */
    public String toString()
    {
    	if (_source == null)
    	{
    		return(_name + ": " + _value);
    	}
    	
        //
        //  Figure out how long the header name and value are including the intervening characters
        //
        int end_index = _map._value_start + _map._value_len;
        int header_length = end_index - _map._header_start;
        return(new String(_source, _map._header_start, header_length));
    }
    
    /**
     * Return the HeaderID for the header or HeaderID.CUSTOM if not found.
     * @return HeaderID
     */
    public HeaderID getID()
    {
    	// For a parsed header the parsed ID is returned even after setName().
    	if (_source == null)
    	{
    		return(HeaderParser.determineHeaderID(_name));
    	}
    	return(_map._header_id);
    }
    
    /** header name */
    protected String _name;

    /** header value */
    protected String _value;

    /** source for name and value */
    protected byte[] _source;
    
    /** header map */
    protected HeaderMap _map;
}
