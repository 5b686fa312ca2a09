package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.HeaderParser;
import com.dalvinia.net.http.parsing.HeaderValueAttributesMap;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stores a collection of HTTP headers.
 */
public final class HeaderSet implements Serializable, Cloneable
{
    public HeaderSet()
    {
        // A null buffer yields an empty ByteArrayBuffer, so every constructor leaves _data
        // non-null.
        setBytes(null);
    }

    /**
     * Construct a HeaderSet based on an array of headers.
     *
     * @param headers
     */
    public HeaderSet(Header[] headers)
    {
        // Each header is written as "name: value\r\n" and a blank line closes the block; {Host: a}
        // gives "Host: a\r\n\r\n". Bytes use the default charset.
        StringBuffer buffer = new StringBuffer(500);
        for (int i=0; i < headers.length; i++)
        {
            Header header = headers[i];
            buffer.append(header.getName());
            buffer.append(':');
            buffer.append(' ');
            buffer.append(header.getValue());
            buffer.append("\r\n");
        }

        buffer.append("\r\n");
        setBytes(buffer.toString().getBytes());
    }

    /**
     * Construct a HeaderSet based on a string array.  Each element
     * in the string array should contain a full header including
     * its name and value, but no CRLF.
     *
     * @param headers
     */
    public HeaderSet(String[] headers)
    {
        // Elements must not contain CRLF themselves, since one is appended after each.
        StringBuffer buffer = new StringBuffer(500);
        for (int i=0; i < headers.length; i++)
        {
            buffer.append(headers[i]);
            buffer.append("\r\n");
        }

        buffer.append("\r\n");
        setBytes(buffer.toString().getBytes());
    }

    /**
     * Construct a HeaderSet based on a byte buffer.
     *
     * @param buffer
     */
    public HeaderSet(byte[] buffer)
    {
        setBytes(buffer);
    }

    /**
     * Construct using a specific part of the buffer.
     * @param buffer
     * @param length
     */
    public HeaderSet(byte[] buffer, int length)
    {
        setBytes(buffer, length);
    }

    public void clear()
    {
        _data.clear();
        dataUpdated();
    }

    /**
     * Returns true if this HeaderSet is empty.
     *
     * @return boolean
     */
    public boolean isCleared()
    {
        return(_data == null || _data.getDataLength() == 0);
    }

    /**
     * Return the number of headers in this header set.
     * @return int
     */
    public int getNumberHeaders()
    {
        HeaderSetMap map = getMap();
        return (map == null) ? 0 : map.getNumberHeaders();
    }

    /**
     * Get the name of the header specified by <code>index</code>.  Indexes
     * begin at 0.
     * @param index
     * @return String
     */
    public String getHeaderName(int index)
    {
        if (_data == null)
        {
            return(null);
        }
        HeaderSetMap map = getMap();
        // index must be in 0..getNumberHeaders()-1, otherwise the map throws
        // IllegalArgumentException.
        return(new String(_data.peekByteArray(), map.getHeaderNameIndex(index), map.getHeaderNameLength(index)));
    }

    /**
     * Get the value of the header specified by <code>index</code>.  Indexes
     * begin at 0.
     * @param index
     * @return String
     */
    public String getHeaderValue(int index)
    {
        if (_data == null)
        {
            return(null);
        }
        HeaderSetMap map = getMap();
        return(new String(_data.peekByteArray(), map.getHeaderValueIndex(index), map.getHeaderValueLength(index)));
    }

    /**
     * Get the entire header for the given header index, including the name and value,
     * but without the trailing CRLF.
     * @param index
     * @return String
     */
    public String getHeader(int index)
    {
        if (_data == null)
        {
            return(null);
        }
        HeaderSetMap map = getMap();
        return(new String(_data.peekByteArray(), map.getHeaderStartIndex(index), map.getHeaderLength(index)));
    }

    /**
     * Get a HeaderValueMap for the header specified if it is in the
     * HeaderSet, otherwise return null.
     *
     * @param id
     */
    public HeaderValueAttributesMap getHeaderValueMap(HeaderID id)
    {
        if (_data == null)
        {
            return(null);
        }
        // Negative means the header is absent, which is reported as null.
        int header = findHeaderByID(id);
        if (header < 0)
        {
            return(null);
        }
        return(getHeaderValueMap(header));
    }

    /**
     * Get the header value map for the specified header index.
     * @param idx
     * @return HeaderValueAttributesMap
     */
    public HeaderValueAttributesMap getHeaderValueMap(int idx)
    {
        HeaderSetMap map = getMap();
        return(new HeaderValueAttributesMap(_data.peekByteArray(), map.getHeaderValueIndex(idx), map.getHeaderValueLength(idx)));
    }

    /**
     * Get the position where the header value starts in the underlying byte array
     * for the given header number.
     * @param index
     * @return int
     */
    public int getHeaderValueStart(int index)
    {
        if (_data == null)
        {
            return(-1);
        }
        HeaderSetMap map = getMap();
        return(map.getHeaderValueIndex(index));
    }

    /**
     * Get the length of the header value byte array in the underlying byte array
     * for the given header number.
     * @param index
     * @return int
     */
    public int getHeaderValueLength(int index)
    {
        if (_data == null)
        {
            return(-1);
        }
        HeaderSetMap map = getMap();
        return(map.getHeaderValueLength(index));
    }

    /**
     * Return the ID for a header specified by its number.
     * @param index
     * @return HeaderID
     */
    public HeaderID getHeaderType(int index)
    {
        if (_data == null)
        {
            return(HeaderID.CUSTOM);
        }
        HeaderSetMap map = getMap();
        return(map.getHeaderID(index));
    }

    /**
     * Determine if a header is contained in the header set based on its HeaderID.
     * If so, return its string value else return null.
     *
     * @param id
     * @return String
     */
    public String getHeaderValueByID(HeaderID id)
    {
        return(getFirstHeaderValueByID(id));
    }

    /**
     * Retrieve the value for the first occurrence of the specified header.
     * @param id
     * @return String
     */
    public String getFirstHeaderValueByID(HeaderID id)
    {
        if (_data == null)
        {
            return(null);
        }
        int index = findHeaderByID(id);
        if (index == -1)
        {
            return(null);
        }
        return(getHeaderValue(index));
    }

    /**
     * Retrieve a coalesced value for a header.

     * @param id
     * @return String
     */
    public String getCanonicalHeaderValueByID(HeaderID id)
    {
        if (_data == null)
        {
            return(null);
        }
        int index = findHeaderByID(id);
        if (index < 0)
        {
            return(null);
        }
        String hdr = getHeaderValue(index);
        // The two-argument search starts after index, so this finds only a second occurrence.
        int next_index = findHeaderByID(id, index);
        if (next_index < 0)
        {
            return(hdr);  //return now -- only 1 header value for this header
        }
        //
        //  Coalesce multiple values into a single value, each element separated by a comma.
        //  Example:  Connection: close - Connection: keep-alive == Connection: close,keep-alive
        //
        StringBuilder buffer = new StringBuilder((hdr.length() + 1 + getHeaderValueLength(next_index))*2);
        buffer.append(hdr);
        while (true)
        {
            buffer.append(',');
            buffer.append(getHeaderValue(next_index));
            next_index = findHeaderByID(id, next_index);
            if (next_index < 0)
            {
                break;
            }
        }
        return(buffer.toString());
    }

    /**
     * Return the index of the first header specified by <code>id</code>.  If
     * the header does not exist in the HeaderSet, -1 is returned.
     *
     * @param id
     * @return int
     */
    public int findHeaderByID(HeaderID id)
    {
        if (_data == null)
        {
            return(-1);
        }
        HeaderSetMap map = getMap();
        int num_headers = (map == null) ? 0 : map.getNumberHeaders();
        for (int i=0; i < num_headers; i++)
        {
            if (map.getHeaderID(i).equals(id))
            {
                return(i);
            }
        }
        return(-1);
    }

    /**
     * Return the index of the first header of type <code>id</code>
     * that appears after <code>start_index</code>.
     * @param id
     * @param start_index
     * @return int
     */
    public int findHeaderByID(HeaderID id, int start_index)
    {
        if (_data == null)
        {
            return(-1);
        }
        HeaderSetMap map = getMap();
        int num_headers = (map == null) ? 0 : map.getNumberHeaders();
        // Starts at start_index+1, so passing the last match continues the search and -1 searches
        // from the start.
        for (int i=start_index+1; i < num_headers; i++)
        {
            if (map.getHeaderID(i).equals(id))
            {
                return(i);
            }
        }
        return(-1);
    }

    /**
     * Get an array of all the headers in this HeaderSet.
     *
     * @return Header[]
     */
    public Header[] getHeaders()
    {
        int num_headers = getNumberHeaders();
        Header[] headers = new Header[num_headers];
        copyHeaders(headers);
        return(headers);
    }

    /**
     * Get an array of all the headers as strings, with each entry consisting
     * of the header name and value separated by a colon and a space, but not
     * a CRLF.
     *
     * @return String
     */
    public String[] getHeaderStrings()
    {
        Header headers[] = getHeaders();
        String strings[] = new String[headers.length];
        for (int i=0; i < headers.length; i++)
        {
            strings[i] = headers[i].toString();
        }
        return(strings);
    }

    /**
     * Copy the headers in this header set into an array provided by the caller.
     *
     * @param headers
     */
    public void copyHeaders(Header[] headers)
    {
        int num_headers = getNumberHeaders();
        // A longer array is allowed; slots past num_headers are left untouched.
        if (headers.length < num_headers)
        {
            throw new IllegalArgumentException("Not enough space for the headers!");
        }
        for (int i=0; i < num_headers; i++)
        {
            // _map is non-null here only because getNumberHeaders() just built it.
            HeaderMap map = _map.getMap(i);
            // Each Header refers to the current byte array and map entry, not to copies of them.
            headers[i] = new Header(_data.peekByteArray(), map);
        }
    }

    /**
     * Sets the value of the header specified by <code>index</code> to
     * the value specified by <code>value</code>.
     *
     * @param index
     * @param value 
     */
    public void setHeaderValue(int index, String value)
    {
        HeaderSetMap map = getMap();
        // The new value may differ in length, shifting every later offset; the map is discarded so
        // it is reparsed on next access.
        replaceBytes(map.getHeaderValueIndex(index), map.getHeaderValueLength(index), value.getBytes());
        dataUpdated();
    }

    /**
     * Wrapper for replace() method of ByteArrayBuffer.
     * @param start
     * @param length
     * @param data
     */
    private void replaceBytes(int start, int length, byte[] data)
    {
        _data.replace(start, length, data);
        dataUpdated();
    }

    /**
     * Explicitly set the byte buffer for this HeaderSet.
     *
     * @param buffer
     */
    public void setBytes(byte buffer[])
    {
        if (buffer == null)
        {
            setBytes(buffer, 0);
        }
        else
        {
            setBytes(buffer, buffer.length);
        }
    }

    /**
     * Explicitly set the byte buffer for this HeaderSet, limiting the amount
     * of data to be taken from the buffer.
     * @param buffer
     * @param length
     */
    public void setBytes(byte buffer[], int length)
    {
        // The first call creates the buffer; later calls rewrap the existing ByteArrayBuffer
        // rather than making a new object.
        if (_data == null)
        {
            if (buffer != null && length != 0)
            {
                _data = new ByteArrayBuffer(buffer, length);
            }
            else
            {
                _data = new ByteArrayBuffer();
            }
        }
        else
        {
            _data.wrap(buffer, length);
        }
        // New bytes invalidate the parsed map and all cached host values.
        dataUpdated();
    }

    /**
     * Set the byte buffer and map via HeaderParser.
     * @param buffer
     * @param length
     * @param map
     */
    public void setBytes(byte buffer[], int length, HeaderSetMap map)
    {
        // setBytes() clears _map, so the supplied map must be assigned after it; the set stays
        // marked dirty.
        setBytes(buffer, length);
        _map = map;
        _is_dirty = true;
    }
    
    /**
     * Return the underlying byte buffer.
     * @return byte buffer
     */
    public byte[] peekBytes()
    {
        return(_data.peekByteArray());
    }

    //
    //  Data moved from byte[] to ByteArrayBuffer to reduce
    //  the number of objects being created for HeaderSets.
    //
    protected ByteArrayBuffer _data = null;

    /** serial version ID */
    static final long serialVersionUID = 385347326458842546L;

    /**
     * Get the length of the byte array buffer in this HeaderSet.
     * @return int 
     */
    public int getLength()
    {
        return _data.getDataLength();
    }

    /**
     * Get the host value.
     * @return String
     */
    public String getHost()
    {
        if (_host == null)
        {
            // Cached until dataUpdated() clears it.
            _host = HostHeaderParser.getHost(getHeaderValueByID(HeaderID.HOST));
        }
        return(_host);
    }

    /**
     * Get the host value's byte array.
     * 
     * @return byte[]
     */
    public byte[] getHostBytes()
    {
    	if (_host_bytes == null && getHost() != null)
    	{
    		_host_bytes = getHost().getBytes();
    	}
    	return(_host_bytes);
    }
    
    /**
     * Retrieve the explicit port for the request, or if there is none,
     * return the default.
     * 
     * @return int default port
     */
    public int getPort()
    {
    	// 0 marks "not computed", so a parsed port of 0 is recomputed on every call.
    	if (_port == 0)
    	{
    		_port = HostHeaderParser.getPort(getHeaderValueByID(HeaderID.HOST), false);
    	}
    	return(_port);
    }
    
    /**
     * Get the host value along with explicit port, if any.
     * 
     * @param secure true if this is an HTTPS request
     * @return String host and port
     */
    public String getHostPort(boolean secure)
    {
        // The result depends on the secure flag, so each flag value has its own cache.
        if (secure)
        {
            if (_host_port_secure == null)
            {
                _host_port_secure = HttpConstants.makeHostPortExplicit(getHeaderValueByID(HeaderID.HOST), secure);
            }
            return(_host_port_secure);
        }
        if (_host_port == null)
        {
            _host_port = HttpConstants.makeHostPortExplicit(getHeaderValueByID(HeaderID.HOST), secure);
        }
        return(_host_port);
    }
    
    /**
     * Internal method used to flush shortcut data when the HeaderSet
     * has been changed.  This can be called by any other HeaderSet method
     * when necessary.
     */
    public void dataUpdated()
    {
        // Every cached field must be reset here, or it outlives the bytes it was derived from.
        _map = null;
        _host = null;
        _host_port = null;
        _host_port_secure = null;
        _host_bytes = null;
        _port = 0;
        _is_dirty = true;
    }
    
    /**
     * Create a deep copy of this object.
     */
    protected Object clone() throws CloneNotSupportedException
    {
    	// Only the bytes are copied; the copy rebuilds its caches on demand and starts out dirty
    	// because its constructor calls dataUpdated().
    	return(new HeaderSet(_data.getByteArrayCopy()));
    }
    
    /**
     * Retrieve a reference to the map of this object.
     */
    public HeaderSetMap getMap()
    {
        // Parses a copy of the current bytes. On ParsingException the failure is logged and null
        // returned; _map stays null, so every later call parses again.
        if (_map == null)
        {
            try
            {
                HeaderParser parser = new HeaderParser();
                ByteBuffer  buffer = ByteBuffer.allocate(_data.getDataLength());
                buffer.put(_data.peekByteArray(), 0, _data.getDataLength());
                buffer.flip();
                parser.parseData(buffer);
                _map = parser.peekMap();
            }
            catch (ParsingException e)
            {
                Debug.log.out("HeaderSet.getMap() - unable to parse HeaderSet!");
            }
        }
        return(_map);
    }
    
    /**
     * Return true if this header set has been updated since the parser was
     * last run.
     * @return boolean 
     */
    public boolean isDirty()
    {
        return _is_dirty;
    }
    
    /**
     * Clear the dirty flag.
     */
    public void clearDirtyFlag()
    {
        _is_dirty = false;
    }
    
    /**
     * Return the header bytes as a string.
     * @return String
     */
    public String toString()
    {
    	if (_data == null || _data.getDataLength() == 0)
    	{
    		return("");
    	}
        return(new String(_data.peekByteArray(), 0, _data.getDataLength()));
    }
    
    /**
     * Compare two HeaderSet objects for equality.
     * 
     * @param h1
     * @param h2
     * @return true if their length and contents are equal
     */
    public static boolean isEqual(HeaderSet h1, HeaderSet h2)
    {
    	if (h1 == null)
    	{
    		return(h2 == null);
    	}
    	if (h2 == null || h1.getClass() != h2.getClass())
    	{
    		return(false);
    	}
    	// Compares raw bytes only, so the same headers in a different order or with different
    	// spacing are unequal.
    	return(ByteArrayUtils.equals(h1.peekBytes(), 0, h1.getLength(), h2.peekBytes(), 0, h2.getLength()));
    }
    
    //
    //  Data used to cache commonly used elements
    //
    /** map object used to parse headers */ 
    private transient HeaderSetMap _map = null;
    
    /** is this HeaderSet dirty (it has changed since last being parsed) */
    private transient boolean _is_dirty = false;
    
    /** host header */
    private transient String _host = null;

    /** host and port string for non-secure requests */
    private transient String _host_port = null;

    /** host and port string for secure requests */
    private transient String _host_port_secure = null;
    
    /** host header byte array */
    private transient byte[] _host_bytes = null;
    
    /** port number */
    private transient int _port = 0;

    /**
     * Create a new HeaderSet with the headers specified added and those
     * specified by index removed.
     * 
     * @param original
     * @param headers_to_add
     * @param headers_to_remove
     * @return HeaderSet
     */
	public static HeaderSet createHeaderSet(HeaderSet original, List<Header> headers_to_add, List<Integer> headers_to_remove)
	{
		// headers_to_remove must hold distinct indexes in 0..num_headers-1, because the array is
		// sized by subtracting its size: 5 headers, 2 added, 1 removed gives 6.
		int num_headers = original.getNumberHeaders();
		Header new_headers[] = new Header[num_headers + headers_to_add.size() - headers_to_remove.size()];

		Header old_headers[] = original.getHeaders();
		int new_header_index = 0;
		for (int i=0; i < old_headers.length; i++)
		{
			// contains() boxes i to Integer, matching the List<Integer> elements.
			if (!headers_to_remove.contains(i))
			{
				new_headers[new_header_index++] = old_headers[i];
			}
		}
		for (Header header : headers_to_add)
		{
			new_headers[new_header_index++] = header;
		}
		
		// Kept headers are written out again as "name: value", so their original spacing is not
		// preserved.
		return(new HeaderSet(new_headers));
	}
}
