package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.HeaderParser;

/**
 * A header in an HTTP message.
 */
public class Header {
    
    /**
     * Construct a header with the specified name and value.
     *
     * @param name The name of the header.
     * @param value The value of the header.
     */
    public Header(String name, String value) {
        _name = name;
        _value = value;
    }
    
    /**
     * Construct a header with the specified header id and value.
     *
     * @param header_id The header id of the header.
     * @param value The value of the header.
     */
    public Header(HeaderID header_id, String value) {
        _name = header_id.getName();
        _value = value;
    }

    // constructor intended only for use by HeaderSet.getHeaders()
    public Header(byte[] source, HeaderMap map) {
        // Lazy form: name and value are decoded from the shared source bytes only when first read,
        // using the offsets in the map entry.
        _source = source;
        _map = map;
    }

    /**
     * @return The name of this header.
     */
    public String getName() {
        // Decoded once and cached, so later changes to the source bytes are not seen. Setting the
        // name to null makes it decode from the source again.
        if (_name == null && _source != null) {
            _name = new String(_source, _map._header_start, _map._name_len);
        }
        return _name;
    }
    
    /**
     * Set the name of this header.
     * @param name The name of this header.
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * @return The value of this header.
     */
    public String getValue() {
        if (_value == null && _source != null) {
            _value = new String(_source, _map._value_start, _map._value_len);
        }
        return _value;
    }
    
    /**
     * Set the value of this header.
     * @param value The value of this header.
     */
    public void setValue(String value) {
        _value = value;
    }
    
    /**
     * @return The textual representation of the whole header; ie. name + ':' + value in textual format.
     */
    @Override
    public String toString() {
        // A buffer-backed header prints its raw bytes from the header start to the end of the
        // value, so setName and setValue do not affect the output.
        if (_source == null) {
            return _name + ": " + _value;
        }
        int end_index = _map._value_start + _map._value_len;
        int header_length = end_index - _map._header_start;
        return new String(_source, _map._header_start, header_length);
    }
    
    /**
     * @return The header id of this header.  If the header is not based on an http message
     * or network buffer then the header id will be determined by matching the name of this
     * header to a entry in the header id list.
     */
    public HeaderID getID() {
        // A buffer-backed header keeps its parsed id even after setName changes the name.
        if (_source == null) {
            return HeaderParser.determineHeaderID(_name);
        }
        return _map._header_id;
    }
    
    protected String _name;
    protected String _value;
    protected byte[] _source;
    protected HeaderMap _map; // only filled for the special (but common) case of the constructor to HeaderSet.getHeaders()
}
