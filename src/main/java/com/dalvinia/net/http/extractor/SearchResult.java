/*
 * Marks a half-open byte range [start, end) in some content array, and reads that range out as
 * text or as a copied byte array.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;

public class SearchResult {
	
	public SearchResult(int start, int end) {
		_match_start = start;
		_match_end = end;
	}
	
	public String getString(byte[] content) {
		// Decodes with the platform default charset.
		return new String(content, _match_start, length());
	}
	
	public byte[] getBytes(byte[] content) {
		return ByteArrayUtils.copy(content, _match_start, length());
	}
	
	/**
	 * For a range from 4 to 9 this gives 5 bytes.
	 */
	public int length() { return _match_end - _match_start; }
	
	public boolean equals(Object obj) {
		if (!(obj instanceof SearchResult)) return false;
		SearchResult that = (SearchResult)obj;
		if ((_match_start == that._match_start) && (_match_end == that._match_end)) return true;
		else return false;
	}
	/**
	 * Uses the same two bounds as equals; rotating the start keeps (1,2) and (2,1) from hashing
	 * alike.
	 */
	public int hashCode() {
		return SearchResult.class.hashCode() ^
		       Integer.rotateLeft(_match_start, 16) ^
		       _match_end;
	}

	final public int _match_start;
	final public int _match_end;
}
