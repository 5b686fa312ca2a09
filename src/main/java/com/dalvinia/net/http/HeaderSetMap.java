package com.dalvinia.net.http;

import com.aldelix.util.DebugProperties;

/**
 * Map out the contents of the HeaderSet for quick indexing.
 *
 */
public class HeaderSetMap {

	/**
	 * @return the number of headers
	 */
	public int getNumberHeaders() {
		return _num_headers;
	}

	/**
	 * The array and its entries are kept for reuse. Entries at or beyond the count keep old values
	 * but are unreachable through the checked getters.
	 */
	public void reset() {
		_num_headers = 0;
	}

	public void addHeader( int start, int len, int name_len, int value_start, 
			int value_len, HeaderID id)
	{
		// Capacity starts at 10 and grows by 5 each time it fills.
		if ( this._headers == null) {
			this._headers = new HeaderMap[10];
		} else if ( _num_headers == this._headers.length) {
			// grow the array when it is full
			HeaderMap[] larger = new HeaderMap[this._headers.length + 5];
			System.arraycopy( this._headers, 0, larger, 0, this._headers.length);
			this._headers = larger;
		}

		// Reuse the entry left from before reset() when one exists.
		if ( this._headers[_num_headers] == null)
			this._headers[_num_headers] = new HeaderMap();

		this._headers[_num_headers].setValues(start, len, name_len, value_start, value_len, id);
		++_num_headers;
	}
	
	/**
	 * @param header_num
	 * @return index into byte array where the this header is found
	 */
	public int getHeaderStartIndex(int header_num) 
	{
		if (header_num >= _num_headers || header_num < 0) {
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");		
		}
		return _headers[header_num]._header_start;
	}

	/**
	 * An accessor method for the header length.
	 * @param header_num
	 * @return length of the header
	 */
	public int getHeaderLength(int header_num) 
	{
		if (header_num >= _num_headers || header_num < 0) {
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");		
		}
		return _headers[header_num]._header_len;
	}
	
	/**
	 * A method for the header length without leading/trailing whitespace
	 * @param hdr
	 * @return trimmed length of the header
	 */
	public int getTrimmedHeaderLength(int hdr)
	{
		// Runs from the name start to the end of the value. For example, start 10 with the value
		// at 16 and length 5 gives 11.
		return getHeaderValueIndex( hdr) + getHeaderValueLength( hdr) - getHeaderStartIndex( hdr);
	}

	/**
	 * @param header_num
	 * @return index into the byte array where the name of the header starts
	 */
	public int getHeaderNameIndex(int header_num) 
	{
		if (header_num >= _num_headers || header_num < 0) {
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");
		}
		// The name is taken to begin at the header start.
		return _headers[header_num]._header_start;
	}

	/**
	 * @param header_num
	 * @return length of the name of the header
	 */
	public int getHeaderNameLength(int header_num) 
	{
		if (header_num >= _num_headers || header_num < 0) {
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");
		}
		return _headers[header_num]._name_len;
	}

	/**
	 * @param header_num
	 * @return index into the byte array of the start of the header value
	 */
	public int getHeaderValueIndex(int header_num) {
		if (header_num >= _num_headers || header_num < 0) 
		{
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");
		}
		return _headers[header_num]._value_start;
	}

	/**
	 * @param header_num
	 * @return length of the header value
	 */
	public int getHeaderValueLength(int header_num) 
	{
		if (header_num >= _num_headers || header_num < 0) 
		{
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");
		}
		return _headers[header_num]._value_len;
	}

	/**
	 * @param header_num
	 * @return HeaderID of the header
	 */
	public HeaderID getHeaderID(int header_num) 
	{
		if (header_num >= _num_headers || header_num < 0) 
		{
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");
		}
		return _headers[header_num]._header_id;
	}

	/**
	 * Find the index of a header in the map
	 * @param id HeaderID of the header for which to seek
	 * @return index of the header or -1 if not found
	 */
	public int findHeaderIndex( HeaderID id)
	{
		for ( int i=0; i < _num_headers; i++)
		{
			// The first match in message order is returned.
			if (_headers[i]._header_id.equals( id))
				return i;
		}
		return -1;
	}

	/**
	 * Return the header map for a given header.  Since the map may be shared internally,
	 * this should be used VERY carefully.
	 * @param header_num index of the requested header
	 * @return non-null, HeaderMap for the requested header_num
	 */
	public HeaderMap getMap(int header_num)
	{
		if (header_num >= _num_headers || header_num < 0) 
		{
			throw new IllegalArgumentException("Header " + header_num + " does not exist.");
		}
		// The returned entry is live. After reset() and addHeader() it is overwritten in place,
		// and holders see the new values.
		return this._headers[header_num];
	}

	/**
	 * The count is a short, so it cannot go past 32767 headers.
	 */
	private short _num_headers = 0;
	/** Header entries; entries are reused after reset() to avoid creating new objects. */
	private HeaderMap[] _headers = null;
	
	/**
	 * Debug switch for header additions.
	 */
	public static boolean _debug_add_header = DebugProperties.getDebugState("HeaderSetMap.addHeader"); 
}
