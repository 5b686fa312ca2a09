package com.dalvinia.net.http;

import com.aldelix.util.DebugProperties;

/**
 * Stores the positions, lengths and IDs of the headers contained in
 * a block of header bytes.
 */
public class HeaderSetMap
{
    /**
     * Return the number of headers in this map.
     *
     * @return int
     */
    public int getNumberHeaders()
    {
        return(_num_headers);
    }
    
    /**
     * Only the count is zeroed; the array and its HeaderMap objects are reused by later addHeader
     * calls, so a Header still holding one of them sees the new offsets.
     */
    public void reset()
    {
        _num_headers = 0;
    }
    
    public void addHeader(int start, int len, int name_len, int value_start, int value_len, HeaderID id)
    {
        // Starts with 10 slots and grows by 5 when full: the 11th header grows the array to 15.
        if (_headers == null)
        {
            _headers = new HeaderMap[10];
        }
        else if (_num_headers == _headers.length)
        {
            HeaderMap new_headers[] = new HeaderMap[_headers.length+5];
            System.arraycopy(_headers, 0, new_headers, 0, _headers.length);
            _headers = new_headers;
        }
        if (_headers[_num_headers] == null)
        {
            _headers[_num_headers] = new HeaderMap();
        }
        _headers[_num_headers].setValues(start, len, name_len, value_start, value_len, id);
        // _num_headers is a short, so counting past 32767 wraps to a negative value.
        _num_headers++;
    }
    
    /**
     * Return the array index at which header # <code>header_num</code> begins.
     * header_num ranges from 0 to _num_headers - 1.
     * @param header_num
     * @return int
     */
    public int getHeaderStartIndex(int header_num)
    {
        // header_num must be in 0.._num_headers-1; slots beyond the count may hold stale entries
        // from before reset().
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        return(_headers[header_num]._header_start);
    }
 
    /**
     * Return the length of the header specified by <code>header_num</code>.
     * header_num ranges from 0 to _num_headers - 1.
     * @param header_num
     * @return int
     */
    public int getHeaderLength(int header_num)
    {
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        return(_headers[header_num]._header_len);
    }
    
    /**
     * Length from the name start to the end of the value, excluding anything after the value:
     * "Host: a" with value start 6 and length 1 gives 7.
     */
    public int getTrimmedHeaderLength(int hdr)
    {
        return(getHeaderValueIndex(hdr) + getHeaderValueLength(hdr) - getHeaderStartIndex(hdr));
    }
    
    /**
     * Return the array index at which header # <code>header_num</code>'s name begins.
     * 
     * @param header_num
     * @return int
     */
    public int getHeaderNameIndex(int header_num)
    {
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        // A header's name begins at the header start, so this matches getHeaderStartIndex().
        return(_headers[header_num]._header_start);
    }
    
    /**
     * Return the length of the header's name.
     * @param header_num
     * @return int
     */
    public int getHeaderNameLength(int header_num)
    {
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        return(_headers[header_num]._name_len);
    }
    
    /**
     * Return the the array index at which header # <code>header_num</code>'s
     * value begins.
     * header_num ranges from 0 to _num_headers - 1.
     * @param header_num
     * @return int
     */
    public int getHeaderValueIndex(int header_num)
    {
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        return(_headers[header_num]._value_start);
    }
    
    /**
     * Return the length of the header's value for the numbered header.
     * @param header_num
     * @return int
     */
    public int getHeaderValueLength(int header_num)
    {
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        return(_headers[header_num]._value_len);
    }

    /**
     * Return the ID for the header specified.
     * header_num ranges from 0 to _num_headers - 1.
     * @param header_num
     * @return HeaderID
     */
    public HeaderID getHeaderID(int header_num)
    {
        if (header_num >= _num_headers || header_num < 0)
        {
            throw new IllegalArgumentException("Header " + header_num + " does not exist.");
        }
        return(_headers[header_num]._header_id);
    }

    /**
     * Return the index of the first header of type
     * <code>type</code>.
     * @param type
     * @return int
     */
    public int findHeaderIndex(HeaderID type)
    {
        // Same search as HeaderSet.findHeaderByID(); returns -1 when absent.
        int num_headers = getNumberHeaders();
        for (int i=0; i < num_headers; i++)
        {
            HeaderID current = getHeaderID(i);
            if (current.equals(type))
            {
                return i;
            }
        }
        return -1;
    }
    
    
    /**
     * Return a reference to a header map object pointed to by
     * <code>entry</code>.
     *
     * @param entry
     * @return HeaderMap
     */
    public HeaderMap getMap(int entry)
    {
        if (entry >= _num_headers || entry < 0)
        {
            throw new IllegalArgumentException("Header " + entry + " does not exist.");
        }
        return(_headers[entry]);
    }
    
    /** number of headers */
    private short _num_headers = 0;
    
    /** the headers */
    private HeaderMap _headers[] = null;
    
    /** debug add header */
    public static boolean _debug_add_header = DebugProperties.getDebugState("HeaderSetMap.addHeader");
}
