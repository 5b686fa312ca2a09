package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;

public class TextContentParser {
	
	/**
	 * Scans backward from target_index, which is tested first; a quote there yields target_index +
	 * 1. Reaching index 0 gives -1, and index 0 itself is never examined.
	 */
	public static int findStartOfUrl(byte[] content, int target_index, boolean quotes_only) {
		int i = target_index;
		while(true) {
			if (i <= 0) return -1;
			if (ByteUtils.isQuote(content[i])) return i + 1;
			if (quotes_only) i--;
			else {
				if (ByteUtils.isWhitespace(content[i])) break;
				--i;
			}
		}
		int start = i;
		// From the whitespace, looks forward for '=' but stops at target_index.
		for(; content[i] != '=' && i < target_index; i++);
		if (content[i] == '=') return i + 1;
		return start+1;
	}

	/**
	 * Returns the exclusive end at the first terminator, or -1 if none occurs before length.
	 */
	public static int findEndOfUrl(byte[] content, int length, int start_index, boolean quotes_only) {
		for(int i = start_index; i < length; i++) {
			byte ch_b = content[i];
			if ((!quotes_only && ByteUtils.isWhitespace(ch_b)) || ByteUtils.isQuote(ch_b)) return i;
			char ch = (char)ch_b;
			if (ch == '>' || ch == '<') return i;
		}
		return -1;
	}

	/**
	 * A '>' found before any '<' means start_index is not inside a tag.
	 */
	public static int findStartOfInputTag(byte[] content, int start_index) {
		for(int i = start_index; i >= 0; i--) {
			if (content[i] == '<') return i;
			else if (content[i] == '>') return -1;
		}
		return -1;
	}
	
	public static int findEndOfTagAttributes(byte[] content, int length, int start_index) {
		for(int i = start_index; i < length; i++) {
			if (content[i] == '>') return i;
			else if (content[i] == '<') return -1;
		}
		return -1;
	}

	/**
	 * @param content_length search forward for the closing '&gt;' no further than this index
	 * @param attribute_index start search back from this index for the opening '&lt;'
	 */
	public static SearchResult enclosingTag(byte[] content, int content_length, int attribute_index) {
		// Returns the range from '<' to one past '>'. Example: in "a <b x=1> c" with
		// attribute_index 5, the result is (2, 9), "<b x=1>". A '>' going back, or a '<' going
		// forward, gives null.
		int tag_start = attribute_index;
		do {
			--tag_start;
			if (tag_start < 0) return null;
			char ch = (char)content[tag_start];
			if (ch == '>') return null;
			else if (ch == '<') break;
		} while (true);
		
		int tag_end = attribute_index;
		do {
			if (tag_end >= content_length) return null;
			char ch = (char)(content[tag_end++]);
			if (ch == '<') return null;
			else if (ch == '>') break;
		} while (true);
		return new SearchResult(tag_start, tag_end);
	}
	
	private static final byte[] END_TAG_START = "</".getBytes();
	/**
	 * @param child_tag_start start of the child tag (must be the start of the tag delimiter '<')
	 * @param parent_name _start_ of parent name, e.g. 'table' or 'tr'
	 */
	public static SearchResult parentTagStart(byte[] content, int child_tag_start, byte[] parent_name) {
		if (content[child_tag_start] != '<') {
			throw new IllegalArgumentException("Index " + child_tag_start + " does not start with a child tag");
		}
		// Walks back through case-insensitive matches of parent_name. "<name" counts as an opening
		// and "</name" as a closing, until the openings balance. The parent's '>' must lie before
		// child_tag_start.
		int found = child_tag_start;
		int parents_remaining = 1;
		SEARCH_FOR_PARENT: while(true) {
			// Searching only up to found - 1 keeps the same match from being found again.
			found = ByteArrayUtils.findLastSubarrayIgnoreCase(content, 0, found - 1, parent_name);
			if (found < 0) return null;
			
			// skip whitespace back to the character before the name: '<' opens a parent,
			// '</' closes one
			for(int i = found -1; i >= 0; i--) {
				byte ch = content[i];
				if (ByteUtils.isWhitespace(ch)) continue;
				if (content[i] == '<') --parents_remaining;
				else if (i >= 1 && ByteArrayUtils.startsWith(content, i-1, END_TAG_START)) ++parents_remaining;
				if (parents_remaining <= 0) {
					return enclosingTag(content, child_tag_start, found);
				}
				continue SEARCH_FOR_PARENT;
			}
			return null;
		}
	}
	
	
	/**
	 * @param quotes_only when true, then only return the value enclosed in quotes, e.g. src="foo.png"
	 */
	public static SearchResult getAttributeValue(byte[] content, int content_length, int val_idx, boolean quotes_only) {
		int start = findStartOfUrl(content, val_idx, quotes_only);
		if (start < 0) return null;
		int end = findEndOfUrl(content, content_length, val_idx, quotes_only);
		if (end < 0) return null;
		return new SearchResult(start, end);
	}

	/**
	 * @param quotes_only when true, only a quote marks the start of the value
	 */
	public static SearchResult getAttributeValue(byte[] content, int content_length, int val_start, int val_len, boolean quotes_only) {
		int start = findStartOfUrl(content, val_start, quotes_only);
		if (start < 0) return null;
		
		//Preferably we'll match used to previous matched char, but we need to verify this first.
		// To do so, see if the ending char is a quote.. if it is, then the start should also be quoted
		boolean quoted = ByteUtils.isQuote(content[start-1]);
		
		int end = findEndOfUrl(content, content_length, val_start+val_len, quoted);
		if (end < 0) return null;
		
		// An unquoted start with a quote at the end: retry the start with quotes only.
		if (ByteUtils.isQuote(content[end]) && !quoted) {
			// start and end don't match.  Try searching again for a start using quotes... 
			// hope that we can find it.
			quoted = true;
			start = findStartOfUrl(content, val_start, quoted);
			if (start < 0) return null;
		}
		// Opening and closing quotes must be the same character, so 'x" gives null.
		if (quoted && (content[start-1] != content[end])) {
			return null;
		}		
		return new SearchResult(start, end);
	}
	
	/**
	 * @param content array containing the HTML document
	 * @param tag A tag starting with the "<", up to and including the closing ">"
	 * @param attrib_name name of the desired attribute
	 */
	public static SearchResult getAttributeValue(byte[] content, SearchResult tag, byte[] attrib_name) {
		// Start searching just past the '<'
		int val_start = tag._match_start + 1;

		// on the next search, remember to start searching from next character
		abortLoop: while(val_start < tag._match_end) {
			// Also steps past the previous hit when a loop iteration continues.
			++val_start;
			val_start = ByteArrayUtils.findSubarrayIgnoreCase(content, val_start, tag._match_end - val_start, attrib_name);
			if (val_start < 0) break;
	
			// Attribute name should end with a non word character, such as the space in 'autofocus required'
			// or the equals sign.  Make sure that it's not part of a longer name though.
			byte name_delim = content[val_start + attrib_name.length];
			// The name must follow whitespace and be followed by whitespace or '=', so "data-id"
			// does not match "id".
			if ((!ByteUtils.isWhitespace(content[val_start - 1]))
					|| (!ByteUtils.isWhitespace(name_delim) 
					     && name_delim != '=')
				) {
				continue;
			}
		
			// We've found the desired attribute name, now let's see if we can find a value		
			val_start += attrib_name.length;
			while (ByteUtils.isWhitespace(name_delim)) {
				// Running off the end of the tag ends the search with null.
				if (++val_start >= tag._match_end) break abortLoop;  
				name_delim = content[val_start];
			}
			if (name_delim != '=') return null; // This attribute is a boolean attribute like 'autofocus'
					
			// name found, but not value.. look for end of whitespace
			do {
				++val_start;
				if (val_start >= tag._match_end) break abortLoop;
				name_delim = content[val_start];
			} while (ByteUtils.isWhitespace(name_delim));
			
			//Attribute sometimes comes in quotes, e.g. name="value", or even quote-less, e.g. name=value				
			boolean quoted = ByteUtils.isQuote(name_delim);
			if (quoted) ++val_start;
			
			// find ending char, either whitespace, quotes, or end of tag
			int val_end = val_start - 1;
			boolean is_end;
			do {
				++val_end;
				if (quoted) {
					if (val_end >= tag._match_end) break abortLoop;
					is_end = (content[val_start - 1] == content[val_end]);
				}
				else {
					// An unquoted value ends at whitespace or at the tag's last byte, so '>' is
					// excluded. Example: for tag "<a href=\"x\">" at (0, 12), the result is (9,
					// 10), "x".
					is_end = ByteUtils.isWhitespace(content[val_end])
					         || (val_end == (tag._match_end - 1));
				}
			} while (!is_end);
			
			return new SearchResult(val_start, val_end);
		}
		return null;
	}
}
