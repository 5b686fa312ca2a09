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
 * Holds the headers parsed from an HTTP message.
 * 
 * <p>HeaderSet is intended to be used as a convenience class for collecting and reading
 * the headers from an HTTP message.  HeaderSet provides several constructors to build
 * header sets from various data types, along with various set and get functions to read
 * and write headers.  Using a HeaderSet to work with headers in a message is easier than
 * working with the raw bytes of the message.</p>
 *
 */
public final class HeaderSet implements Serializable, Cloneable 
{
	/**
	 * Construct a new instance with no headers.
	 */
	public HeaderSet() 
	{
		// The first setBytes call creates an empty buffer, so _data is non-null after every
		// constructor shown here.
		setBytes(null);
	}
	
	/**
	 * Construct a new HeaderSet from Header objects.
	 * 
	 * <p>One header line is created using the name-value pair from each Header object.  There
	 * is no requirement that the header names correspond to any real HTTP headers.</p>
	 */
	public HeaderSet(Header[] headers) 
	{
		// Copy the headers to an internal byte buffer.
		StringBuffer buffer = new StringBuffer(500);
		// Each header becomes "name: value\r\n". After the loop, one more "\r\n" ends the block
		// with an empty line.
		for (int i = 0; i < headers.length; i++) 
		{
			Header header = headers[i];
			buffer.append(header.getName());
			buffer.append(':');
			buffer.append(' ');
			buffer.append(header.getValue());
			buffer.append("\r\n");
		}
		buffer.append("\r\n");
		// getBytes() uses the platform default charset.
		setBytes(buffer.toString().getBytes());
	}
	
	/**
	 * Construct a new HeaderSet from an array of header strings.
	 * 
	 * <p>The format of the string headers should be String HTTP Header format: "name: value".</p>
	 * 
	 * <p>Each header string must contain the entire header and will not be parsed to determine
	 * header names and values.</p>
	 */
	public HeaderSet(String[] headers) 
	{
		// Copy the headers to an internal byte buffer.
		StringBuffer buffer = new StringBuffer(500);
		for (int i = 0; i < headers.length; i++) 
		{
			// Strings are copied verbatim and each gets its own "\r\n", so they must not carry a
			// line ending already.
			buffer.append(headers[i]);
			buffer.append("\r\n");
		}
		buffer.append("\r\n");
		setBytes(buffer.toString().getBytes());
	}
	
	/**
	 * Construct a HeaderSet with the headers contained in a byte array.
	 * 
	 * <p>The headers must be the first bytes in the byte array with no leading or trailing whitespace.</p>
	 * 
	 * <p>The byte array is stored in the HeaderSet as-is, using a wrapper for efficiency.  Any changes
	 * made to the array externally will be reflected in the HeaderSet.</p>
	 * 
	 * @param buffer A byte array containing the headers for this HeaderSet.
	 */
	public HeaderSet(byte[] buffer) 
	{
		setBytes(buffer);
	}
	
	/**
	 * Construct a HeaderSet by wrapping an existing byte array.
	 * 
	 * <p>The byte array is stored in the HeaderSet as-is, using a wrapper for efficiency.  Any changes
	 * made to the array externally will be reflected in the HeaderSet.</p>
	 * 
	 * @param buffer A byte array containing the headers of this HeaderSet.
	 * @param length The number of bytes in the buffer that contain valid data.
	 */
	public HeaderSet(byte[] buffer, int length) 
	{
		setBytes(buffer, length);
	}
	
	
	/**
	 * Removes any headers from this header set.
	 */
	public void clear() {
		// The same buffer wrapper is kept. dataUpdated drops the parsed map and every cached host
		// value.
		_data.clear();
		dataUpdated();
	}
	
	/**
	 * Indicates whether this header set was cleared, either by calling clear() or by 
	 * wrapping a new bytebuffer around it.  This is important for determining whether the
	 * bytes in this object are valid.
	 * 
	 * @return true if this header set has no valid data in it; false otherwise.
	 */
	public boolean isCleared() {
		return _data == null || _data.getDataLength() == 0;
	}
	
	/**
	 * @return The number of headers in this HeaderSet.
	 */
	public int getNumberHeaders() 
	{
		HeaderSetMap map = getMap();
		return (map == null) ? 0 : map.getNumberHeaders();
	}
	
	/**
	 * Return the name of the specified header; headers are indexed 0, 1, 2, ...
	 *
	 * @param index The header to get the name of.
	 * @return The name of the header.
	 */
	public String getHeaderName(int index) 
	{
		if ( _data == null)
			return null;
		HeaderSetMap map = getMap();
		// Map offsets index into the whole backing array, not into a copy of it.
		return new String(_data.peekByteArray(), 
			map.getHeaderNameIndex(index), map.getHeaderNameLength(index));
	}
	
	/**
	 * Return the value of the specified header; headers are indexed 0, 1, 2, ...
	 *
	 * @param index The header number to get the value of.
	 * @return The value at header number 'index'.
	 */
	public String getHeaderValue(int index) 
	{
		if ( _data == null)
			return null;
		HeaderSetMap map = getMap();
		return new String(_data.peekByteArray(), 
			map.getHeaderValueIndex(index), map.getHeaderValueLength(index));		
	}
	
	
	/**
	 * Return the header at the specified index.
	 * 
	 * @param index The header number to search for, indexed 0, 1, 2, ...
	 * @return The header at the specified index, or null if this set holds no data.
	 */
	public String getHeader(int index) 
	{
		if ( _data == null)
			return null;
		HeaderSetMap map = getMap();
		return new String(_data.peekByteArray(), 
			map.getHeaderStartIndex(index), map.getHeaderLength(index));		
	}
	
	/**
	 * 
	 * @param id A HeaderID that indicates the header for which to return a map.
	 * @return A map of the parts of the specified header's value.
	 */
	public HeaderValueAttributesMap getHeaderValueMap( HeaderID id)
	{
		if ( _data == null)
			return null;
		
		int idx = this.findHeaderByID( id);
		if ( idx < 0)
			return null;
		else
			return getHeaderValueMap( idx);
	}
	
	/**
	 * 
	 * @param idx The index of the header for which to return a map
	 * @return A map of the parts of the specified header's value.
	 */
	public HeaderValueAttributesMap getHeaderValueMap( int idx)
	{
		// Unlike the HeaderID overload, this one has no null check on _data.
		HeaderSetMap hsmap = this.getMap();
		return new HeaderValueAttributesMap( 
				_data.peekByteArray(), 
				hsmap.getHeaderValueIndex( idx),
				hsmap.getHeaderValueLength( idx));
	}
	
	/**
	* Return the byte offset where the value of the specified header begins.
	*
	* @param index The header number to search for, indexed 0, 1, 2, ...
	* @return The offset into the headerset byte array where the header value begins.
	*/
	public int getHeaderValueStart(int index) 
	{
		if ( _data == null)
			return -1;
		HeaderSetMap map = getMap();
		return map.getHeaderValueIndex(index);
	}
	/**
	* Return the length of the specified header's value.
	*
	* <p>The length returned will only be the length of the value, and NOT including Leading and
	* trailing whitespace. If leading whitespace was found the return value for getHeaderValueStart
	* will be the position of the first non-whitespace character.</p>
	*
	* @param index The header number to search for, indexed 0, 1, 2, ...
	* @return The length of the header value.
	*/
	public int getHeaderValueLength(int index) 
	{
		if ( _data == null)
			return -1;
		HeaderSetMap map = getMap();
		return map.getHeaderValueLength(index);
	}

	/**
	* Return the HeaderID of the specified header.
	*
	* <p>Note: CUSTOM is returned if this HeaderSet holds no data.</p>
	*
	* @param index The header number to search for, indexed 0, 1, 2, ...
	* @return The HeaderID of the specified header.
	*/
	public HeaderID getHeaderType(int index) 
	{
		if ( _data == null)
			return HeaderID.CUSTOM;
		HeaderSetMap map = getMap();
		return map.getHeaderID(index);
	}
	
	/**
	  * Searches for a header with the matching id and returns 
	  * the corresponding value.
	  *
	  * @param id The header id to search for.
	  * @return The value of the first header found with matching id,
	  * or null if there was no match found.
	  */
	public String getHeaderValueByID(HeaderID id)
	{
		return getFirstHeaderValueByID( id);
	}
	
	/**
	  * Searches for a header with the matching id and returns the corresponding value.
	  *
	  * @param id The header id to search for.
	  * @return The value of the first header found with matching id,
	  * or null if there was no match found.
	  */
	public String getFirstHeaderValueByID(HeaderID id) 
	{
		if ( _data == null)
			return null;
		int idx = findHeaderByID(id);
		if (idx == -1)
			return null;
		else
			return getHeaderValue(idx);
	}
	
	/**
	  * Searches for all headers with the matching id and returns the corresponding values glued 
	  * into canonically comma-separated string.
	  *
	  * @param id The header id to search for.
	  * @return The canonical comma-separated value of headers found with matching id,
	  * or null if there was no match found.
	  */
	public String getCanonicalHeaderValueByID(HeaderID id) 
	{
		if ( _data == null)
			return null;
		int idx = findHeaderByID( id);

		if ( idx < 0)
			return null;

		// Repeated headers are joined with a bare comma, e.g. values "gzip" and "br" give
		// "gzip,br".
		final String hdr = getHeaderValue(idx);

		int nextIdx = findHeaderByID(id, idx);

		if (nextIdx < 0)
			return hdr;

		// Capacity is the first two values plus one comma, doubled to leave room for further
		// headers.
		final StringBuilder result = new StringBuilder((hdr.length() + 1 + getHeaderValueLength(nextIdx))*2);

		result.append( hdr);

		do {
			result.append( ',');
			result.append( getHeaderValue(nextIdx));

			// The search begins strictly after nextIdx, so each pass moves forward and the loop
			// ends.
			nextIdx = findHeaderByID(id, nextIdx);
		} while (nextIdx >= 0);

		return result.toString();
	}
	
	/**
	 * Searches for the header matching case insensitve search of the header name specified.
	 * 
	 * @param name The name to search for.
	 * @return The header index whos name matches the search name, or -1 if no match is found.
	 * 
	 * <p>NOTE: HEADER INDEXES RETURNED FROM THIS METHOD MAY NOT BE EQUIVALENT TO THE INDEX
	 * RETURNED FROM THE FIND HEADER BY ID METHOD.</p>
	 */
	public int findHeaderByName(String name) 
	{
		if ( _data == null || name == null)
			return -1; 
		
		HeaderSetMap map = getMap();
		int len = (map == null) ? 0 : map.getNumberHeaders();
		for (int i = 0; i < len; i++) 
		{
			// The name comparison ignores case. The first match in message order wins.
			if (name.equalsIgnoreCase(getHeaderName(i))) 
				return i;			
		}
		
		return -1;
	}
	
	/**
	 * Searches for a header with the matching name.
	 * 
	 * <p>NOTE: this method will return the first header which has the same name as
	 * the header name specified.</p>
	 *
	 * @param name The name to search for.
	 * @return The value of the first header found with matching name,
	 * or null if there was no match found.
	 */
	public String getHeaderValueByName(String name) 
	{
		int idx = findHeaderByName(name);
		if (idx < 0)
			return null;
		else
			return getHeaderValue(idx);
	}
	
	/**
	* Searches for a matching header id.
	*
	* @param id The id to search for.
	* @return The index of the matching header, or -1 if there was no match.
	*/
	public int findHeaderByID(HeaderID id) 
	{
		if ( _data == null)
			return -1;
		HeaderSetMap map = getMap();
		int len = (map == null) ? 0 : map.getNumberHeaders();
		for (int i = 0; i < len; i++) 
		{
			if ( map.getHeaderID(i).equals(id)) 
				return i;	
		}
		
		return -1;
	}
	
	/**
	* Searches for the next header with the matching header id after the given index.
	*
	* @param id The id to search for.
	* @param start_index search index
	* @return The index of the matching header, or -1 if there was no match.
	*/
	public int findHeaderByID(HeaderID id, int start_index) 
	{
		if ( _data == null)
			return -1;
		HeaderSetMap map = getMap();
		int len = (map == null) ? 0 : map.getNumberHeaders();
		
		// start_index itself is never checked. Passing -1 searches from the first header.
		for (int i = start_index + 1; i < len; i++) 
		{
			if ( map.getHeaderID(i).equals(id)) 
				return i;	
		}
		
		return -1;
	}
	
	
	/**
	 * Return an array containing the headers in this set.
	 *
	 * <p>The order of headers in the array will reflect the order of the headers in the message.</p>
	 *
	 * @return An array containing the headers in this set.
	 */
	public Header[] getHeaders() 
	{
		int num_headers = this.getNumberHeaders();
		Header[] headers = new Header[num_headers];
		copyHeaders(headers);
		return headers;
	}
	
	/**
	 * Return an array containing the header strings in this set.
	 *
	 * <p>The order of header strings in the array will reflect the order of the headers in the message.
	 * Each string will be of the form "name: value"</p>
	 *
	 * @return An array of strings of the form "name: value" which contain the message headers.
	 */
	public String[] getHeaderStrings()
	{
		Header[] headers = this.getHeaders();
		String[] strings = new String[headers.length];
		for(int i=0; i<headers.length; i++)
		{
			strings[i] = headers[i].toString();
		}
		return strings;
	}
	
	/**
	 * A convenience method which copies the header data into Header objects.
	 * 
	 * <p>If the array passed in is larger than the number of headers the remaining elements
	 * in the array are left untouched.</p>
	 * 
	 * <p>The returned headers read their names and values from the byte array of this HeaderSet.</p>
	 * 
	 * @param headers Array to copy the headers into; must be big enough to hold the number
	 * of headers returned by <code>HeaderSet.getNumberHeaders</code>
	 * @throws IllegalArgumentException if the passed in array is not big enough to hold the headers
	 */
	public void copyHeaders(Header[] headers) 
	{
		// This call also builds _map if it is missing, which the loop below reads directly.
		int num_headers = getNumberHeaders();
		if (headers.length < num_headers)
			throw new IllegalArgumentException("Not enough space for the headers!");
		
		for (int i=0; i < num_headers; i++) 
		{
			// Each Header keeps this array and this map entry and decodes only on first access.
			// Edits to the set made before that access can leave it reading stale or shifted
			// bytes.
			HeaderMap map = _map.getMap(i);
			headers[i] = new Header(_data.peekByteArray(), map);
		}
	}
	
	/**
	 * Sets a header value.
	 * @param index The index of the header for which to set the value.
	 * @param value The new value for the specified header.
	 */
	public void setHeaderValue(int index, String value) 
	{
		HeaderSetMap map = getMap();
		// Replacing the value moves the offsets of every later header, so the map must be rebuilt
		// before the next lookup.
		replaceBytes(map.getHeaderValueIndex(index), map.getHeaderValueLength(index), value.getBytes());
		dataUpdated();
	}
	
	/**
	 *  Replaces some data in the byte buffer.
	 */
	private void replaceBytes(int start, int length, byte[] data) 
	{
		_data.replace(start, length, data);
		dataUpdated();
	}
	
	/**
	 * Sets the bytes of this HeaderSet by wrapping the byte array.
	 * 
	 * <p>The byte array is stored in the HeaderSet as-is, using a wrapper for efficiency.  Any changes
	 * made to the array externally will be reflected in the HeaderSet.</p>
	 * 
	 * @param buffer A byte array containing the headers for this HeaderSet.
	 */
	public void setBytes(byte[] buffer) 
	{
		// A null array is treated as zero valid bytes.
		if (buffer == null)
			setBytes(buffer, 0);
		else
			setBytes(buffer, buffer.length);
	}
	
	/**
	 * Sets the bytes of this HeaderSet by wrapping a portion of the byte array.
	 * 
	 * <p>The byte array is stored in the HeaderSet as-is, using a wrapper for efficiency.  Any changes
	 * made to the array externally will be reflected in the HeaderSet.</p>
	 * 
	 * @param buffer A byte array containing the headers for this HeaderSet.
	 * @param length The number of bytes in the buffer that contain valid data.
	 */
	public void setBytes(byte[] buffer, int length) 
	{
		// The first call creates the wrapper. Later calls rewrap that same ByteArrayBuffer
		// instance rather than replacing it.
		if (_data == null) 
		{
			if (buffer == null || length == 0) 
				_data = new ByteArrayBuffer();
			else
				_data = new ByteArrayBuffer(buffer, length);
		} 
		else 
			_data.wrap(buffer, length);
		dataUpdated();
	}

	/**
	 * Sets the bytes of this HeaderSet by wrapping a portion of the byte array. 
	 * Use the header map passed in rather than reparsing the headerset to generate the map.
	 * 
	 * <p>The byte array is stored in the HeaderSet as-is, using a wrapper for efficiency.  Any changes
	 * made to the array externally will be reflected in the HeaderSet.</p>
	 * 
	 * @param buffer A byte array containing the headers for this HeaderSet.
	 * @param length The number of bytes in the buffer that contain valid data.
	 * @param map The map to use rather than reparsing the header set.
	 */
	public void setBytes(byte[] buffer, int length, HeaderSetMap map) 
	{
		// setBytes clears _map through dataUpdated, so the supplied map must be assigned after it.
		// The caller must ensure the map matches these bytes.
		setBytes( buffer, length);
		this._map = map;
		_is_dirty = true;
	}
		
	
	/**
	 * @return A byte array containing the headers of this HeaderSet.
	 */
	public byte[] peekBytes() 
	{
		// The array may be longer than getLength(); only its first getLength() bytes are header
		// data.
		return _data.peekByteArray();
	}
	
	/**
	 * @return The length of this headerset; includes whitespace and everything.
	 */
	public int getLength() {
		return _data.getDataLength();
	}
	
	/**
	 * Returns true if the two headerset's are exactly equal to each other; false otherwise.
	 * If one header is null, and the other is not, false will be returned.
	 * 
	 * @param set1 One header set for comparison.
	 * @param set2 Another header set for comparison.
	 * @return true if they are exactly equal, false otherwise.
	 */
	static public boolean isEqual(HeaderSet set1, HeaderSet set2) {
		if (set1 == null) {
			if ( set2 == null) {
				// if they are both null, they are equal.
				return true;
			} else {
				// one is null, they are not equal
				return false;
			}
		} else {
			if ( set2 == null) {
				// one is null, they are not equal
				return false;
			}
		}
		// both are something, so types should match
		if ( set1.getClass() != set2.getClass())
			return false;
		
		// Only the valid lengths are compared, byte for byte, so header order, case and spacing
		// all count.
		return ByteArrayUtils.equals(set1.peekBytes(), 0, set1.getLength(), 
				set2.peekBytes(), 0, set2.getLength());
	}
	
	/**
	 * @return This entire HeaderSet in string form.
	 */
	public String toString() 
	{
		if (_data == null || _data.getDataLength() == 0)
			return "";
		return new String(_data.peekByteArray(), 0, _data.getDataLength());
	}
	
	protected ByteArrayBuffer _data = null; // holds the headers
	
	static final long serialVersionUID = 385347326458842546L;
	
	
	// per-header-set cacheable fields
	
	/**
	 * 
	 * @return The New Host value, if defined
	 */
	public String getHost()
	{
		// A null result is not cached, so a set with no usable Host is parsed again on every call.
		if ( this._host == null)
			this._host = HostHeaderParser.getHost(getHeaderValueByID( HeaderID.HOST));
		return this._host;
	}
	
	/**
	 * 
	 * @return The New Host value in byte array form, if defined
	 */
	public byte[] getHostBytes()
	{
		// The platform default charset is used.
		if ( this._host_bytes == null && getHost() != null)
			this._host_bytes = getHost().getBytes();
		return this._host_bytes;
	}
	
	/**
	 * 
	 * @return The New Port value, if defined
	 */
	public int getPort()
	{
		// 0 marks "not computed", so a result of 0 is recomputed on every call.
		if ( this._port == 0)
			this._port = HostHeaderParser.getPort(getHeaderValueByID( HeaderID.HOST), false);
		return this._port;
	}
	
	/**
	 * 
	 * @return The New Host:Port value, if defined for the given scheme
	 * (if _host_port is null, we set from the Host header)
	 */
	public String getHostPort(boolean isSecure)
	{
		// The result depends on isSecure, so each scheme has its own cache.
		if ( isSecure) {
			if ( this._host_port_secure == null) {
				this._host_port_secure = 
					HttpConstants.makeHostPortExplicit(getHeaderValueByID( HeaderID.HOST), isSecure);
			}
			
			return this._host_port_secure;
		} else {
			if ( this._host_port == null) {
				this._host_port = 
					HttpConstants.makeHostPortExplicit(getHeaderValueByID( HeaderID.HOST), isSecure);
			}
			
			return this._host_port;
		}
	}
	
	/**
	 * 
	 * Resets all our per-dataByteArray cacheable fields since the data byte array has changed
	 */
	public void dataUpdated()
	{
		// Every change to the bytes must end here, because the map offsets and host values below
		// are all derived from them.
		this._map = null;
		this._host = null;
		this._host_port = null;
		this._host_port_secure = null;
		this._host_bytes = null;
		this._port = 0;
		this._is_dirty = true;
	}
	
	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The clone gets its own copy of the bytes; its caches start empty and it is marked dirty.
		return new HeaderSet( this._data.getByteArrayCopy());
	}

	/**
	 * Get the map for this header set.  If there is no map yet, the header bytes are
	 * parsed to create it.
	 * @return The map of this header set, or null if the headers could not be parsed.
	 */
	public HeaderSetMap getMap()
	{
		if ( this._map == null)
		{
			try {
				HeaderParser parser = new HeaderParser();
				// The parser works on a copy that starts at offset 0, like the backing array. This
				// is why the offsets it records can be used directly against peekByteArray().
				ByteBuffer bb = ByteBuffer.allocate( _data.getDataLength());
				bb.put( _data.peekByteArray(), 0, _data.getDataLength());
				bb.flip();
				parser.parseData( bb);
				this._map = parser.peekMap();
				
			} catch( ParsingException pe) {
				// On failure _map stays null and the next call tries parsing again.
				Debug.log.out("HeaderSet.getMap() - unable to parse HeaderSet!");
			}
		}
		
		return this._map;
	}
	
	/**
	 * Transient; rebuilt on demand after deserialization.
	 */
	private transient HeaderSetMap _map = null;
	
	/**
	 * Indicates that this HeaderSet has been changed (perhaps it was newly created or went through
	 * the setBytes methods) since the dirty flag was last cleared.
	 * @return true if the data changed since the flag was last cleared.
	 */
	public boolean isDirty()
	{
		return this._is_dirty;
	}
	
	public void clearDirtyFlag()
	{
		this._is_dirty = false;
	}
	
	// set whenever the header data changes
	private transient boolean _is_dirty = false;
	
	/**
	 * Creates a header set using the headers in the original header set, a list of headers
	 * to be added and a list of indices to be removed.  The indices to remove will be based
	 * on the original header set's index numbers.
	 * 
	 * @param original The header set to start from.
	 * @param headers_to_add Headers appended after the kept original headers.
	 * @param headers_to_remove Indices of original headers to leave out.
	 * @return The new header set.
	 */
	public static HeaderSet createHeaderSet(HeaderSet original, List<Header> headers_to_add, List<Integer> headers_to_remove)
	{
		// first find out how many headers we will have
		int num_headers = original.getNumberHeaders();
		// The array size assumes headers_to_remove holds distinct indices that all lie within the
		// original set.
		Header[] new_headers = new Header[num_headers + headers_to_add.size() - headers_to_remove.size()];
		Header[] old_headers = original.getHeaders();
		int new_header_index = 0;
		for ( int i=0; i < old_headers.length; i++)
		{
			// The int is boxed to Integer for contains, so this matches by value.
			if ( !headers_to_remove.contains(i))
			{
				// Kept headers still read from the original set's byte array.
				new_headers[new_header_index++] = old_headers[i];
			}
		}
		for ( Header header : headers_to_add)
		{
			new_headers[new_header_index++] = header;
		}
		// All headers are written out again as "name: value", so the original spacing is not
		// preserved.
		return new HeaderSet( new_headers);
	}

	
	/**
	 * Cached values derived from the header data; not serialized.
	 */
	private transient String _host = null;
	private transient String _host_port = null;
	private transient String _host_port_secure = null;
	private transient byte[] _host_bytes = null;
	private transient int _port = 0;
}
