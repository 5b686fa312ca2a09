package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.parsing.HttpUrlParser;
import com.dalvinia.trainer.playback.datasource2.transforms.UrlSanitizedEncodingTransform;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.FieldType;
import com.dalvinia.trainer.playback.fields.ListFieldFactory;
import com.dalvinia.trainer.playback.fields.NameValueFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.ParsedComponentFieldData;

/**
 * The URL in a request.
 *  
 */
public class HttpUrl
{
    public HttpUrl(byte[] url)
    {
        setData(url, 0, url.length);
    }
    
    public HttpUrl(byte[] url, int start, int length)
    {
        setData(url, start, length);
    }
        
    public HttpUrl(byte[] url, int start, int length, RequestLine request)
    {
        setData(url, start, length);
        
        _parent_request = request;
    }

    public HttpUrl(String url)
    {
        // Uses the platform default charset. The setters below also convert their strings to bytes
        // that way.
        this(url.getBytes());
    }
    
    /**
     * The array is stored, not copied. Changes made to it elsewhere show up here only after the
     * map is rebuilt.
     */
    public void setData(byte[] data, int start, int length)
    {
        _data = data;
        _start = start;
        _length = length;
        // Dropping the map makes the next getMap call allocate and parse it again for the new
        // range.
        _map = null;
        dataUpdated();
    }
    
    /**
     * @return null if there is no scheme, si it  can be inferred from the chosen virtual connection. 
     */
    public String getProtocol()
    {
        HttpUrlMap map = getMap();
        if(map._scheme_start == -1 || map._scheme_len < 1)
            return null;
        return new String(_data, map._scheme_start, map._scheme_len);
    }
    
    /**
     * @return host, or null if there is not host portion.
     */
    public String getHost()
    {
        HttpUrlMap map = getMap();
        // getMap runs before the cache check, so a dirty map is reparsed even when a cached host
        // is returned.
        if(_host != null)
            return _host;
        
        if(map._host_start == -1 || map._host_len < 1)
            return null;
        _host = new String(_data, map._host_start, map._host_len); 
        return _host;
    }
    
    public boolean isSecure()
    {
        HttpUrlMap map = getMap();
        if(map._scheme_start == -1 || map._scheme_len < 1)
            return false;
        
        // Only the scheme length is compared. A four-byte scheme counts as not secure, and any
        // other length, such as "https", counts as secure.
        if(map._scheme_len == "http".length())
            return false;
        
        return true;
    }
    
    public String getPort()
    {
        HttpUrlMap map = getMap();
        if(map._port_start == -1 || map._port_len < 1)
            return null;
        return new String(_data, map._port_start, map._port_len);
    }

    /**
     * @return host:port, a group of them or the host alone (if not port exists), or null if no host.
     */
    public String getHostPort()
    {
        HttpUrlMap map = getMap();
        if(map._host_start == -1 || map._host_len < 1)
            return null;
        
        if(map._port_start == -1 || map._port_len < 1)
            return new String(_data, map._host_start, map._host_len);
        // This assumes the port follows the host after exactly one ':'. For "example.com:8080",
        // the host length is 11 and the port length is 4, so 11 + 4 + 1 = 16 bytes.
        return new String(_data, map._host_start, map._host_len + 
                map._port_len + 1);
    }

    /**
     * @return port number, if specified, or 80 if no port is specified.  -1
     *         if a bad port number is set. 
     */
    public int getPortNumber()
    {
        HttpUrlMap map = getMap();
        if(map._port_start == -1 || map._port_len < 1)
        {
            // When there is no port, 80 is returned whatever the scheme is. A port that does not
            // parse gives -1.
            return HttpConstants.DEFAULT_PORT;
        }
        
        try
        {
            return ByteArrayUtils.parseIntegerValue(_data, map._port_start, map._port_len);
        }
        catch(IllegalArgumentException invalidArgument)
        {
            return -1;
        }
    }

    /**
     * @return the host, if specified, plus the path and query string
     *             (the same as getPathQuery() if there is no host portion).
     */
    public String getHostPathQuery()
    {
        HttpUrlMap map = getMap();
        if(_host_path_query != null)
            return _host_path_query;
                    
        int start = map._host_start;
        if(start == -1)
            _host_path_query = getPathQuery();
        else
            _host_path_query = new String(_data, start, _length - (start - _start));
        return _host_path_query;
    }

    /**
     * @return the path and query string, or null if there is neither a path nor a query.
     */
    public String getPathQuery()
    {
        HttpUrlMap map = getMap();
        if(_path_query != null)
            return _path_query;
        
        int start = map._path_start;
        if(start == -1)
        {
            start = map._query_start;
            if(start == -1)
                return null;
        }

        // Back up one character for the slash
        if(start > 0 && _data[start - 1] == '/')
            start = start - 1;
        // The result runs from start to the end of this URL's range. That is _length minus the
        // bytes already skipped since _start.
        _path_query = new String(_data, start, _length - (start - _start));
        return _path_query;    
    }

    
    /**
     * @return the portion of the URL just past the host[:port], up to but not including the earliest '?' or ';' character, or to the
     *             end of the URL.
     */
    public String getPath()
    {
        HttpUrlMap map = getMap();
        if(_path != null)
            return _path;
        
        if(map._path_start == -1)
            return null;
                        
        int start = map._path_start;
        int length = map._path_len;
        
        // Back up one character for the slash
        if(start > 0 && _data[start - 1] == '/')
        {
            start = start - 1;
            length += 1;
        }
        
        _path = new String(_data, start, length);
        return _path;
    }
    
    public void setPath(String path)
    {
        // The parent is notified before the map is read. The offsets used below therefore come
        // from the map as it stands after that call.
        if(_parent_request != null)
        {
            _parent_request.updateUrl(this);
        }
        HttpUrlMap map = getMap();
        int start = map._path_start;
        int length = map._path_len;
        if(start == -1)
        {
            start = map.getHostStart() >= 0 ? map.getHostPortEnd() : _start;
            length = 0;
        }
        else if(path.startsWith("/") && start > 0 && _data[start - 1] == '/')
        {
            // Back up one character for the slash
            start = start - 1;
            length += 1;
        }
        setByteRange(start, length, path.getBytes());
    }
    
    /**
     * Takes the number of path directories in the request URL.
     *  
     * @return how many path segments have been found.
     */
    public int getNumberPathSegments()
    {
        HttpUrlMap map = getMap();
        return map.getNumberPathSegments();
    }
    
    /**
     * Returns the path segment of a particular index.  Note that since this returns a string and not
     * a byte array, the returned string may not associate bytes to characters in a simple one-to-one
     * mapping. 
     * 
     * @param index segment index (0-based)
     * @return a copy of the path segment string (without / )
     */
    public String getPathSegment(int index)
    {
        HttpUrlMap map = getMap();
        if(map._path_start == -1 || map._path_len < 1)
            return null;
        
        // An index at or past the array size, or a slot marked -1, has no segment. A negative
        // index is not checked here.
        if(index >= map._path_seg_start.length || map._path_seg_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                "th path segment.  Use getNumberPathSegments() as upper limit");
                    
        String part = new String(_data, map._path_seg_start[index],
                 map._path_seg_len[index]);
        
        return part;        
    }
    
    /**
     * @return get the value after the last "/" in the path, or null if there isn't one.
     */
    public String getLastPathSegment()
    {
        int index = getMap().getNumberPathSegments() - 1;
        if(index < 0)
            return null; 
        return getPathSegment(index);
    }
    
    /**
     * @return the start position of the indexed path segment.  Path segments correspond to both
     * indices of the path string and of the byte array, unlike query parameters, so it works properly
     * to use these indices to manipulate the underlying byte array.
     * 
     * @return the start content index of the retuned relative to the beginning of the underlying byte array.
     */
    public int getPathSegmentStart(int segment)
    {
        HttpUrlMap map = getMap();
        // An index that is not below the segment count gives 0. Since 0 is also a valid array
        // offset, check getNumberPathSegments first.
        if(segment >= map.getNumberPathSegments())
            return 0;
        return map._path_seg_start[segment];
    }
    
    /**
     * @return the length of an indexed path segment.  This length is in bytes, regardless of the number of 
     * characters this corresponds to in, for instance, UTF-8.
     * @param segment the index of the segment.
     * @return the length of the path segment in bytes, or 0 if there are no path segments. 
     */
    public int getPathSegmentLength(int segment)
    {
        HttpUrlMap map = getMap();
        if(segment >= map.getNumberPathSegments())
            return 0;
        return map._path_seg_len[segment];
    }
    
    /**
     * Sets the indicated path segment to a provided string.  
     * 
     * @param index which path segment to replace.
     * @param value the replacement text.  This is placed directly into the URL string and not converted to bytes
     * with any specific character encoding.
     */
    public void setPathSegment(int index, String value)
    {
        if(_parent_request != null)
        {
            _parent_request.updateUrl(this);
        }
        
        HttpUrlMap map = getMap();

        if(index >= map._path_seg_start.length || map._path_seg_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                    "th path segment.  Use getNumberPathSegments() as upper limit");
        
        setByteRange(map._path_seg_start[index], map._path_seg_len[index], value.getBytes());
    }
   
    
    /**
     * @return the portion of the URL after the first '?' character, without the '?' and excluding any fragment identifier.
     * If there is no query string, null.
     */
    public String getQuery()
    {
        HttpUrlMap map = getMap();
        if(map._query_start == -1 || map._query_len < 1)
            return null;
        return new String(_data, map._query_start, map._query_len);
    }
    
    /**
     * @return a count of the query parameters.  
     */
    public int getNumberQueryParameters()
    {
        HttpUrlMap map = getMap();
        return map.getNumberQueryParameters();   
    }


    
    /**
     * Returns the query parameter of a particular index.  Note that since this returns a string and not
     * a byte array, the returned string may not associate bytes to characters in a simple one-to-one
     * mapping.  This may be a complete query parameter or one of a matching pair of query parameter name
     * and value.
     * 
     * @param index parameter index (0-based)
     * @return a copy of the query parameter string (without the preceding ? or &amp; for the first parameter
     *              and other
     */
    public String getQueryParameter(int index)
    {
        HttpUrlMap map = getMap();
        if(map._query_start == -1 || map._query_len < 1)
            return null;
        
        if(index >= map._query_param_start.length || map._query_param_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                "th query parameter.  Use getNumberQueryParameterss() as upper limit");
            
        String part = new String(_data, map._query_param_start[index],
                 map._query_param_len[index]);
        
        return part;
    }

    
    /**
     * Returns the query parameter name, if any, from a particular index.  Note that since this returns a string and not
     * a byte array, the returned string may not associate bytes to characters in a simple one-to-one
     * mapping. 
     * 
     * @param index parameter index (0-based)
     * @return a copy of the query parameter name string from a name-value pair, or the entire parameter text 
     *            if the single parameter has no value.
     */
    public String getQueryParameterName(int index)
    {
        HttpUrlMap map = getMap();
        if(map._query_start == -1 || map._query_len < 1)
            return null;
        else if(index >= map._query_param_start.length || map._query_param_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                "th query parameter.  Use getNumberQueryParameterss() as upper limit");
        else
        {
            int length = map._query_param_name_len[index];
            // A name length of -1 means there is no '=', so the whole parameter is the name.
            if(length == -1)
                length = map._query_param_len[index];
            return new String(_data, map._query_param_start[index], length);      
                    }
    }
    
    /**
     * Returns the query parameter value from a particular index.  Note that since this returns a string and not
     * a byte array, the returned string may not associate bytes to characters in a simple one-to-one
     * mapping. 
     * 
     * @param index parameter index (0-based)
     * @return a copy of the query parameter value from a name-value pair.  Null is returned if there is no value. 
     */
    public String getQueryParameterValue(int index)
    {
        HttpUrlMap map = getMap();
        if(map._query_start == -1 || map._query_len < 1)
            return null;
        
        else if(index >= map._query_param_start.length || map._query_param_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                "th query parameter value.  Use getNumberQueryParameters() as upper limit");
        
        else if(map._query_param_value_start[index] == -1)
            return null;

        // The value runs from its start to the end of the parameter. For "ab=xyz" starting at 10
        // with the value at 13, the length is 6 - (13 - 10) = 3.
        String part = new String(_data, map._query_param_value_start[index],
                 map._query_param_len[index] - (map._query_param_value_start[index] - map._query_param_start[index]));
        
        return part;
    }

    /**
     * Returns the query parameter value from a named name-value pair. 
     * This byte[] version still performs a string compare but doesn't create another string.
     * 
     * @param name name-value pair parameter name
     * @return a copy of the query parameter value from a name-value pair, or null if there is no such parameter. 
     */
    public byte[] getQueryParameterValue(byte[] name)
    {
        int index = findQueryParameter(name);
        if(index == -1)
            return null;
        // For a parameter without '=', the start and length fall back to the whole parameter, so
        // the whole parameter's bytes are returned.
        int start = getQueryParameterValueStart(index);
        int length = getQueryParameterValueLength(index);
                
        return ByteArrayUtils.copy(_data, start, length);
    }

    /**
     * Returns the index of a query parameter by given name as the first item in a name-value pair.   
     * This byte[] version still performs a string compare but doesn't create another string.
     * 
     * @param name
     * @return which query parameter index (could be retrieved with getQueryParameterValue(index)
     */
    public int findQueryParameter(byte[] name)
    {
        HttpUrlMap map = getMap();
        int num_params = map.getNumberQueryParameters();
        
        for(int i=0; i<num_params; i++)
        {
            // Only the bytes up to the recorded name length are compared against name.
            if(ByteArrayUtils.equalsSubarray(_data, map._query_param_start[i],
                map._query_param_name_len[i], name))
                    return i;
        }
        return -1;
    }
    
    /**
     * Sets the indicated query parameter's value to the provided string.   A query parameter is a string between 
     * '?'/'&amp;' or '&amp;'/'&amp;' or '&amp;' and a "fragment identifier" ('#') or the end of the URI.  This could be
     * just a query parameter name or a single parameter in a name-value pair.  
     * Use setQueryParameterValue() for just name-value pairs (but it will overwrite an entire parameter that
     * is just the name).  
     * 
     * @param index which query parameter to replace.  There must be an equal sign present.
     * @param value the replacement text.  This is inserted directly into the URL string and no conversion
     * to bytes and back is involved.
     */
    public void setQueryParameterValue(int index, String value)
    {
        if(_parent_request != null)
        {
            _parent_request.updateUrl(this);
        }
        HttpUrlMap map = getMap();

        if(index >= map._query_param_start.length || map._query_param_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                    "th query parameter.  Use getNumberQueryParameters() as upper limit");
        
        // The value length is the parameter length minus the name and one '=' byte. For "ab=xyz",
        // that is 6 - (2 + 1) = 3.
        setByteRange(map._query_param_value_start[index],
            map._query_param_len[index] -
            (map._query_param_name_len[index] + 1), 
            value.getBytes());
    }

    /**
     * Replaces a query parameter name (left side of the equal sign).  setQueryParameterValue() sets the 
     * right side.
     * 
     * @param index which name/value pair to replace.
     * @param name the replacement string (not checked for any invalid characters!)
     */
    public void setQueryParameterName(int index, String name)
    {
        if(_parent_request != null)
        {
            _parent_request.updateUrl(this);
        }
        HttpUrlMap map = getMap();
    
        if(index >= map._query_param_start.length || map._query_param_start[index] == -1)
            throw new IllegalArgumentException("There is no " + index + 
                    "th query parameter.  Use getNumberQueryParameters() as upper limit");
        
        setByteRange(map._query_param_start[index], map._query_param_name_len[index],
            name.getBytes());
    }

    /**
     * Handles all of the logic of updating either the connection or the contained HttpUrl.
     * Replaces a range of bytes with new data.  
     * @param start the first byte index to replace in the underlying byte array.
     * @param length the number of bytes to replace.
     * @param replacement
     */
    public void setByteRange(int start, int length, byte[] replacement)
    {
        // Without a parent, the local array is replaced by the result of the splice. With a
        // parent, the parent applies the change. In both cases the cached strings and the map are
        // invalidated afterwards.
        if(_parent_request == null)
        {
            _data = ByteArrayUtils.replace(_data, start, length, replacement);
            _length += replacement.length - length;
        }
        else
        {
            _parent_request.updateBytes(start, length, replacement);
        }
        
        dataUpdated();
    }
    
    /**
     * @param parameter which index
     * @return the index into the underlying byte array of the indicated query parameter.
     */
    public int getQueryParameterStart(int parameter)
    {
        HttpUrlMap map = getMap();
        if(parameter >= map.getNumberQueryParameters())
            return 0;
        return map._query_param_start[parameter];
    }

    
    /**
     * @param parameter
     * @return the length, in bytes, of the indicated query parameter.  This may include 
     *              the name and = and value of a name-value pair.  Returns 0 is there is no such
     *              parameter.
     */
    public int getQueryParameterLength(int parameter)
    {
        HttpUrlMap map = getMap();
        if(parameter >= map.getNumberQueryParameters())
            return 0;
        return map._query_param_len[parameter];
    }


    
    /**
     * @param parameter
     * @return true if the indicated query parameter is a name-value pair and false otherwise.  The parameter
     *  may not exist, in which case false is returned.
     */
    public boolean isQueryParameterNameValuePair(int parameter)
    {
        HttpUrlMap map = getMap();
        if(parameter >= map.getNumberQueryParameters())
            return false;
        return map.isQueryParameterNameValuePair(parameter);
    }

    
    /**
     * @param parameter 
     * @return the number of bytes for the start of the query parameter to the '=' character (exclusive).
     *             However, if there is no such '=', it returns the entire length of the query parameter.
     *             Returns 0 if there is no such query parameter.
     */
    public int getQueryParameterNameLength(int parameter)
    {
        HttpUrlMap map = getMap();
        if(parameter >= map.getNumberQueryParameters())
            return 0;
        if(map._query_param_name_len[parameter] == -1)
            return map._query_param_len[parameter];
        else 
            return map._query_param_name_len[parameter] ;
    }

    
    /**
     * @param parameter 
     * @return the array index of the first character of the name-value pair's value, excluding the equal
     *             (and optional preceding white space).  If there is no such value (such as the query
     *             parameter is a single value), it returns the start of the query parameter.  Of course,
     *             if there is no such query parameter, it returns 0.
     */
    public int getQueryParameterValueStart(int parameter)
    {
        HttpUrlMap map = getMap();
        if(parameter >= map.getNumberQueryParameters())
            return 0;
        
        if(map._query_param_value_start[parameter] == -1)
            return map._query_param_start[parameter];
        else
            return map._query_param_value_start[parameter];
    }

    
    /**
     * @param parameter
     * @return the number of bytes of a name-value pair value (excluding the equal
     *             and any optional preceding white space).  If there is no such value (such as the query
     *             parameter is a single value), it returns the entire query parameter length.  Of 
     *             course, if there is no such query parameter, it returns 0.
     */
    public int getQueryParameterValueLength(int parameter)
    {
        HttpUrlMap map = getMap();
        if(parameter >= map.getNumberQueryParameters())
            return 0;
        if(map._query_param_value_start[parameter] == -1)
            return map._query_param_len[parameter];
        else
            return map._query_param_len[parameter] - 
                    (map._query_param_value_start[parameter] -
                            map._query_param_start[parameter]);
    }

    
    /**
     * This marks the map for a reparse on the next getMap and drops every cached string derived
     * from the old bytes.
     */
    protected void dataUpdated()
    {
        _dirty = true;
        _host = null;
        _host_path_query = null;
        _path_query = null;
        _path = null;
    }
    
    public HttpUrlMap getMap()
    {
        // Lazy parse with a double check. The first test runs without the lock, and both flags are
        // read again inside it. A new map is marked dirty so that it gets parsed at once. _map and
        // _dirty are volatile so other threads see the state published here.
        if(_map == null || _dirty)
        {
            synchronized(this)
            {
                try
                {
                    if(_map == null)
                    {
                        _dirty = true; 
                        _map = new HttpUrlMap();                        
                    }
                    if(_dirty)
                    {
                        HttpUrlParser.parseUrl(_data, _start, _length, _map);
                        _dirty = false;
                    }
                }
                catch(RuntimeException re)
                {
                    Debug.log.out("HttpUrlMap - error creating map for URL " +
                            new String(_data, _start, _length) + ": " + re, re);
                    // The exception is logged and rethrown, and _dirty stays true. The next call
                    // to getMap parses the same bytes again instead of returning a half-filled
                    // map.
                    throw re;
                }
            }
        }        
        return _map;
    }
    
    @Override
    public String toString() 
    { 
        StringBuilder buffer = new StringBuilder();
        String scheme = getProtocol();
        if(scheme != null)
        { 
            buffer.append(scheme);
            buffer.append(':');
        }
         
        String host = getHost();
        if(host != null)
        {
            buffer.append('/');
            buffer.append('/');
            buffer.append(host);
        }
        
        String port = getPort();
        if(port != null)
        { 
            buffer.append(':');
            buffer.append(port);
        }
        String path = getPath();
        // A '/' is added when there is no path, or when the path does not begin with one. The host
        // and path are then always separated. An empty query is left out, because getQuery gives
        // null for it.
        if(path == null || !path.startsWith("/"))
            buffer.append('/');
        if(path != null)
            buffer.append(path);
                
        // get query param
        String query = getQuery();
        if(query != null)
        {
            buffer.append('?');
            buffer.append(query);
        }
         
        return buffer.toString();
    }  
    
    

    /**
     * Returns index of the named parameter. 
     * NOTE:  This works on ALL query URL parameters, and not just name-value pairs!
     * 
     * @param name
     * @return
     */
    public int findQueryParameter(String name)
    {
        int num_params = getNumberQueryParameters();
        
        for(int i=0; i<num_params; i++)
        {
            // getQueryParameterName falls back to the whole parameter, so a parameter without '='
            // is matched by its full text.
            if(name.equals(getQueryParameterName(i)))
                    return i;
        }
        return -1;
    }

    public int findQueryParameterValue(String value)
    {
        int num_params = getNumberQueryParameters();
        
        for(int i=0; i<num_params; i++)
        {
            // A parameter without a value gives null, so it never matches a non-null value.
            if(value.equals(getQueryParameterValue(i)))
                    return i;
        }
        return -1;
    }
    
    public ParsedComponentFieldData<ParsedBinaryFieldData> createUrlField()
    {
        HttpUrlMap map = getMap();
        ComponentFieldFactory factory =
            new ComponentFieldFactory(_data, _start, _length, true);
        
        // The leaf encoding is set before each field is added, so the protocol, host-port and
        // path-query fields each use their own encoder.
        factory.setLeafEncoding(URL_SCHEME_ENCODER);
        int hoststart = map.getHostStart();
        
        if(map._scheme_start >= 0 && map._scheme_len >= 0)
        {
        	int full_scheme_length = map._scheme_len;
        	
        	//Add ':' and '//' to the protocol to make the decoded value in the UI seem appropriate.
        	if(hoststart > (map._scheme_start + map._scheme_len))
        	{
        	    full_scheme_length = hoststart - map._scheme_start;
        	}
			factory.addField(COMPONENT_PROTOCOL, map._scheme_start - _start, full_scheme_length);
        }
        else
        {
            factory.addField(COMPONENT_PROTOCOL, null);
        }
        
        
        int pathquerystart;
        
        factory.setLeafEncoding(URI_REGION_HOSTPORT);
        
        // With no host, the host-port field is empty and path-query begins at _start.
        if(hoststart >= 0)
        {
            pathquerystart = map.getHostPortEnd();
	        factory.addField(COMPONENT_HOSTPORT, hoststart - _start, pathquerystart - hoststart);
        }
        else 
        {
            factory.addField(COMPONENT_HOSTPORT, null);
            pathquerystart = _start;
        }
        
        // Path and query run from the end of host:port, or from _start when there is no host, to
        // the end of the URL. Offsets are relative to _start.
        createPathAndQueryField(factory.startComponentField(COMPONENT_PATHQUERY, pathquerystart - _start, 
                (_start + _length) - pathquerystart, true));

        factory.setNodeEncoding(WHOLE_URL_ENCODER);
        
        return (ParsedComponentFieldData<ParsedBinaryFieldData>)factory.createField();    
    }
    
    
    public ParsedComponentFieldData<ParsedBinaryFieldData> createPathAndQueryField()
    {
        HttpUrlMap map = getMap();
        int pathquerystart;
        if(map.getHostStart() >= 0)
        {
            
            pathquerystart = map.getHostPortEnd();
        }
        else
        {
            pathquerystart = _start;
        }
        ComponentFieldFactory factory =
            new ComponentFieldFactory(_data, pathquerystart, (_start + _length) - pathquerystart, true);
        
        //Now pass off to the common routine.
        return createPathAndQueryField(factory);
    }
    
    private ParsedComponentFieldData<ParsedBinaryFieldData> createPathAndQueryField(ComponentFieldFactory factory)
    {
        HttpUrlMap map = getMap();
        int pathquerystart;
        // This must give the same pathquerystart that the caller used to open the factory, because
        // every offset below is taken from it.
        if(map.getHostStart() >= 0)
        {
            
            pathquerystart = map.getHostPortEnd();
        }
        else
        {
            pathquerystart = _start;
        }
        factory.setNodeEncoding(URL_PATH_ENCODER);
        factory.setLeafEncoding(URLEncoder.PATH_SEGMENT_ENCODER);
        // Without a path, an empty PATH field is still added, so the component always exists. The
        // QUERY field below follows the same rule.
        if(map._path_start >= 0)
        {
            int pathstart = map._path_start;
            int pathlen = map._path_len;

            // Back up one character for the slash
            if(pathstart > 0 && _data[pathstart - 1] == '/')
            {
                pathstart = pathstart - 1;
                pathlen += 1;
            }
                     
            
            ListFieldFactory pathfactory = factory.startList(COMPONENT_PATH, pathstart - pathquerystart, pathlen);
            pathfactory.addType(FieldType.UrlPathSegment);
                        
            int segments = map.getNumberPathSegments();
            for(int seg = 0; seg < segments; seg++)
            {
                // Segment offsets are relative to pathstart, which may have been moved back onto
                // the leading '/'. So each offset is one larger than it would be from the recorded
                // path start.
                pathfactory.addField(map._path_seg_start[seg] - pathstart, map._path_seg_len[seg]);
            }
            pathfactory.createField();
        }
        else
        {
            factory.addField(COMPONENT_PATH, null);
        }
        
        if( map._query_start >= 0 )
        {
            factory.setLeafEncoding(URLEncoder.URI_QUERY_PARAMETER_COMPONENT);
            factory.setNodeEncoding(URL_QUERY_NVP_ENCODER);
            ListFieldFactory queryfactory = factory.startList(COMPONENT_QUERY, map._query_start - pathquerystart, map._query_len);
            queryfactory.addType(FieldType.QueryParameter);
            int parameters = map.getNumberQueryParameters();
            for(int param = 0; param < parameters; param++)
            {
                int abs_query_start = map._query_param_start[param];
                // Parameter offsets are made relative to the query start, because the query list
                // was opened at _query_start.
                int query_param_start = abs_query_start - map._query_start;
                int query_param_len = map._query_param_len[param];
                if(map.isQueryParameterNameValuePair(param))
                {
                    NameValueFieldFactory nvp =  queryfactory.startNameValuePair(query_param_start, query_param_len);
                    nvp.addType(FieldType.QueryParameter);
                    
                    nvp.setName(0, map._query_param_name_len[param]);

                    int valstart = map._query_param_value_start[param];
                    // The value offset is relative to the parameter start, and its length runs to
                    // the parameter end. With the parameter at 20, length 6 and value at 23, the
                    // offset is 3 and the length is 6 + 20 - 23 = 3.
                    nvp.setValue(valstart - abs_query_start, query_param_len + abs_query_start - valstart);
                    nvp.createField();
                }
                else
                {
                queryfactory.addField(query_param_start, query_param_len);
                }                
            }

            // Each createField is preceded by the node encoder for its level: the query encoder
            // for the parameter list, and the path-query encoder for the enclosing node.
            factory.setNodeEncoding(URL_QUERY_ENCODER);
            queryfactory.createField();
        }
        else
        {
            factory.addField(COMPONENT_QUERY, null);
        }
        factory.setNodeEncoding(URL_PATHQUERY_ENCODER);
        return (ParsedComponentFieldData<ParsedBinaryFieldData>)factory.createField();
    }
    
    
    private static final URLEncoder URI_REGION_SCHEME =
        URLEncoder.PATH_SEGMENT_ENCODER;
    
    private static final UrlSanitizedEncodingTransform URL_SCHEME_ENCODER =
        new UrlSanitizedEncodingTransform(URI_REGION_SCHEME);
    public static final UrlSanitizedEncodingTransform WHOLE_URL_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_PATH_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_QUERY_NVP_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_QUERY_ENCODER;
    private static final UrlSanitizedEncodingTransform URL_PATHQUERY_ENCODER;
     
    
    
    static 
    {
        URLEncoder URI_REGION_PATH;
        URI_REGION_PATH = URLEncoder.PATH_SEGMENT_ENCODER.disablePercentEncoding(new byte[]{'/'});
        URL_PATH_ENCODER =
            new UrlSanitizedEncodingTransform(URI_REGION_PATH);
        URLEncoder URI_REGION_QUERYPARAM_NVP = URLEncoder.URI_QUERY_PARAMETER_COMPONENT.disablePercentEncoding(new byte[]{'='});
        URL_QUERY_NVP_ENCODER =
            new UrlSanitizedEncodingTransform(URI_REGION_QUERYPARAM_NVP);
        URLEncoder URI_REGION_QUERY = URI_REGION_QUERYPARAM_NVP.disablePercentEncoding(new byte[]{'&'});
        URL_QUERY_ENCODER = 
            new UrlSanitizedEncodingTransform(URI_REGION_QUERY);
        // Each encoder builds on the previous ones. The path keeps '/' literal, name-value pairs
        // keep '=', the query also keeps '&', and path plus query also keeps '?'. The whole URL
        // adds the host-port set "[]:@".
        URLEncoder URI_REGION_PATHQUERY = URI_REGION_PATH.withExclusionsFrom(URI_REGION_QUERY).disablePercentEncoding(new byte[]{'?'});
        URL_PATHQUERY_ENCODER = 
            new UrlSanitizedEncodingTransform(URI_REGION_PATHQUERY);
        
        URI_REGION_HOSTPORT = URLEncoder.URI_QUERY_PARAMETER_COMPONENT.disablePercentEncoding("[]:@");
        // URI_REGION_HOSTPORT is read here through the qualified name because its declaration
        // comes later in the file. Reading a static final by its simple name before its
        // declaration does not compile. It was assigned two lines above, so the value is already
        // set.
        URLEncoder URI_REGION_WHOLE = URI_REGION_PATHQUERY.withExclusionsFrom(HttpUrl.URI_REGION_HOSTPORT);
        WHOLE_URL_ENCODER = 
            new UrlSanitizedEncodingTransform(URI_REGION_WHOLE);
    }
    
    private static final URLEncoder URI_REGION_HOSTPORT;    
         
    public static final String COMPONENT_PATH = "PATH";
    public static final String COMPONENT_QUERY = "QUERY";    
    public static final String COMPONENT_PROTOCOL = "PROTOCOL";
    public static final String COMPONENT_HOSTPORT = "HOSTPORT";
    public static final String COMPONENT_PATHQUERY = "PATHQUERY";
    
    /**
     * The parsed map is rebuilt on demand and is not serialized.
     */
    private transient volatile HttpUrlMap _map;

    
    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof HttpUrl))
            return false;
        HttpUrl other = (HttpUrl)obj;
        // Only the bytes in each URL's range are compared. The parent request is not considered.
        return ByteArrayUtils.equals(_data, _start, _length, other._data, other._start, other._length);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the bytes in this URL's range, consistent with equals.
        int hash = 1;
        for(int i = _start; i < _start + _length; i++)
            hash = 31 * hash + _data[i];
        return hash;
    }
    
    // lazy calcualted and cached
    private transient volatile boolean _dirty = false;
    private transient String _host = null;
    private transient String _host_path_query = null;
    private transient String _path_query = null;
    private transient String _path = null;
    private RequestLine _parent_request;
    
    private byte[] _data;        
    private int _start;
    private int _length;    
}
