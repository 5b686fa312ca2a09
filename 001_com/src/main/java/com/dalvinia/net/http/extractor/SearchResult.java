package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;

/**
 * Simple class used to save the offsets of results in longer byte arrays.
 */
public class SearchResult {
	/**
	 * Start is inclusive and end is exclusive, so (4, 9) covers 5 bytes. Both index into the
	 * content passed to getString and getBytes.
	 */
	public final int _match_start;
	public final int _match_end;
	
	public SearchResult(int start, int end) {
		_match_start = start;
		_match_end = end;
	}
	
	/**
	 * Return the match text as a string
	 * @param content Source the indices into which are reference
	 */
	public String getString(byte [] content) {
		// Decodes with the platform default charset.
		return new String(content, _match_start, length());
	}
	
	/**
	 * Return the match text a byte array
	 * @param content Source the indices into which are reference
	 */
	public byte [] getBytes(byte [] content) {
		return ByteArrayUtils.copy(content, _match_start, length());
	}
	
	/**
	 * Number of bytes in the match
	 */
	public int length() {
		return _match_end - _match_start;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchResult)) { return false; }
		SearchResult that = (SearchResult)obj;
		return this._match_start	== that._match_start
			&& this._match_end		== that._match_end
			;
	}
	
	@Override
	public int hashCode() {
		// Start is rotated 16 bits before the XOR, so swapped pairs such as (2, 7) and (7, 2)
		// usually hash differently.
		return SearchResult.class.hashCode() ^ Integer.rotateLeft(_match_start, 16) ^ _match_end;
	}
}
