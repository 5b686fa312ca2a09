package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;

/**
 * General purpose html parsing methods
 */
public class TextContentParser {
	
	/**
	 * Search the binary content for the start index of a
	 * URL (which will be terminated by a whitespace character)
	 * @param target_index starting source index (the URL should be to
	 * 		the left of this point)
	 * @param quotes_only is the URL required to start after a &quot; symbol? 
	 * @return the index of the start of the URL, or -1 
	 * if a URL-start wasn't found within the allowed search boundaries 
	 */
	public static int findStartOfUrl(byte [] content, int target_index, boolean quotes_only) {
		// Scans leftward from target_index inclusive and never examines index 0. A quote means the
		// value starts just after it. If not quotes_only, whitespace triggers a check for an '='
		// between it and the target.
		int i = target_index;
		for (i = target_index; i > 0; --i) {
			if (ByteUtils.isQuote(content[i])) {
				return i + 1;
			}
			if (!quotes_only && ByteUtils.isWhitespace(content[i])) {
				int start = i;
				// found what might be the start of this URL -- but not so fast!
				// is there an equals between this whitespace and the target?
				for (; content[i] != EQUALS_SIGN && i < target_index; i++) {}
				if (content[i] == EQUALS_SIGN) {
					// The value starts after the '=', as in name=value.
					return i + 1;
				}
				// no equal -- it was just random whitespace
				return start+1;
			}
		}
		return -1;
	}
	
	/**
	 * Search the binary content for the end index of a
	 * URL (which will be terminated by a whitespace character)
	 * @param target_index starting source index (the URL should be to
	 * 		the right of this point)
	 * @param quotes_only is the valid URL termination pattern a &quot; (quotes required)
	 * @return the index of the end of the URL, or -1.
	 * <strong>Note:</strong> The return value is the unambiguous 
	 * end-of-tag mark (e.g. a non-quoted &gt; ) not necessarily 
	 * the *end* of the URL
	 */
	public static int findEndOfUrl(byte [] content, int content_length, int target_index, boolean quotes_only) {
		int i;
		byte b;
		// The returned index is the terminator itself, so it works as an exclusive end. A quote or
		// angle bracket always terminates; whitespace terminates only when quotes_only is false.
		for (i = target_index; i < content_length; ++i) {
			b = content[i];
			if ((!quotes_only && ByteUtils.isWhitespace(b)) || ByteUtils.isQuote(b)) {
				return i;
			}
			char c = (char)b;
			if (c == '>' || c == '<') {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Search backwards for the start of an &lt;input&gt; tag.
	 * @param content already extracted content
	 * @param target_index starting point of the search: where do I think the tag should start?
	 * @return the index of the closest &lt; symbol to the
	 * left of the target index. If there is a &gt; symbol before then, -1 is returned.<br/>
	 * <strong>Note:</strong> The returned value is <em>not</em>
	 * considered to be a part of the tag.
	 */
	public static int findStartOfInputTag(byte [] content, int target_index) {
		byte b;
		// target_index itself is tested, so a '<' there is returned as is.
		for (int i = target_index; i >= 0; --i) {
			b = content[i];
			if (b == LEFT_ANGLE_BRACKET) {
				return i;
			}
			if (b == RIGHT_ANGLE_BRACKET) {
				return -1;
			}
		}

		return -1;
	}
	
	/**
	 * Search forward for the end of a tag's name and attributes within an &lt;input&gt; tag.
	 * @param content already extracted content
	 * @param target_index starting point of the search: where do I think the tag should end?
	 * @return the index of the closest &gt; to the
	 * right of the target index. If a &lt; is found to the left of the first &gt;, -1 is returned.<br/>
	 * <strong>Note:</strong> The returned value is considered to be a part of the tag.
	 */
	public static int findEndOfTagAttributes(byte [] content, int content_len, int target_index) {
		byte b;
		for (int i = target_index; i < content_len; ++i) {
			b = content[i];
			if (b == RIGHT_ANGLE_BRACKET) {
				return i;
			}
			if (b == LEFT_ANGLE_BRACKET) {
				return -1;
			}
		}

		return -1;
	}
	
	/**
	 * Find the HTML tag that encloses an attribute-setting.<br/>
	 * 
	 * @param content where to search
	 * @param attribute_index first byte of the attribute-setting
	 * @return the index of the tag's &lt; and the index one past its &gt;,
	 * or null if the attribute is not inside a tag
	 */
	public static SearchResult enclosingTag(byte [] content, int content_length, int attribute_index) {
		// find the tag's beginning
		int tag_start = attribute_index;
		// Scanning starts one byte left of attribute_index. The returned end is one past '>', so
		// "<a href=x>" with the attribute at 3 gives (0, 10).
		char c; 
		do {
			--tag_start;
			if (tag_start < 0) return null;
			c = (char)content[tag_start];
			// if we see a >, this isn't a tag-based attribute
			if (c == '>') return null;
		} while (c != '<');
		
		// find the tag's end
		int tag_end = attribute_index;
		do {
			// The forward scan includes attribute_index itself and must find '>' before
			// content_length.
			if (tag_end >= content_length) return null;
			// if we see another <, this isn't a tag
			c = (char)content[tag_end++];
			if (c == '<') return null; 
		} while (c != '>');
		return new SearchResult(tag_start, tag_end);
	}
	
	/**
	 * Locate the beginning and end of a parent tag
	 * and return the indices of those two spots within 
	 * the provided content
	 * @param content
	 * @param child_tag_start index of the child tag whose
	 * tag is being sought. A tag must begin at this
	 * offset **right now**
	 * @param parent_name what name (e.g. &quot;table&quot;)
	 * should I be looking for? (case insensitive) Must 
	 * not be null, or an exception will be thrown.
	 * @return null if no parent tag was found; otherwise
	 * the start and end of the parent tag
	 */
	public static SearchResult parentTagStart(byte [] content, int child_tag_start, byte [] parent_name) {
		if (content[child_tag_start] != '<') {
			throw new IllegalArgumentException("Index "+child_tag_start+" does not start with a child tag");
		}
		
		// Walking backwards, each "<name" closes one open level and each "</name" adds one. The
		// search ends when the count reaches 0.
		int parents_remaining = 1; // open tag, not yet closed
		int found = child_tag_start;
		do {
			// search for the next tag name
			found = ByteArrayUtils.findLastSubarrayIgnoreCase(
				content,
				0,
				found-1,
				parent_name);
			if (found < 0) return null;
			// rewind a bit to see if there is a tag indicator
			// in front of this name
			{
				// Whitespace between the bracket and the name is skipped, so "< table" counts as
				// an opening tag.
				int delim = found-1; 
				while (ByteUtils.isWhitespace(content[delim])) {
					if (--delim < 0) return null;
				}
				if (content[delim] == '<') {
					parents_remaining--;
				} else if (delim >= 1 && ByteArrayUtils.startsWith(content, delim-1, END_TAG_START)) {
					parents_remaining++;
				}
			}
		} while (parents_remaining > 0);
		
		return enclosingTag(content, child_tag_start, found);
	}
	private static final byte [] END_TAG_START = "</".getBytes();
	
	/**
	 * Search the binary content for the URL associated with
	 * the attribute whose value begins at start. 
	 * @param content where to search
	 * @param val_idx attribute value start location (initial guess)
	 * @param quotes_only is the URL required to start after a &quot; symbol? 
	 * @return the start and end of the URL; or null if a URL-start or URL-end wasn't found
	 * within the allowed search boundaries
	 * @see TextContentParser#getAttributeValue(byte[], int, int, boolean)
	 */
	public static SearchResult getAttributeValue(byte [] content, int content_length, int val_idx, boolean quotes_only) {
		// The start is searched leftward and the end rightward from the same val_idx.
		int start = findStartOfUrl(content, val_idx, quotes_only);
		if (start < 0) {
			return null;
		}
		int end = findEndOfUrl(content, content_length, val_idx, quotes_only);
		if (end < 0) {
			return null;
		}
		return new SearchResult(start, end);
	}

	/**
	 * Find the start and end of an attribute value (which is known, if only fuzzily)
	 * @param content where to search
	 * @param val_start where to starting searching
	 * @param val_len how many bytes might be in this value (actual value ~= len +/- X)
	 * @param quotes_only is the URL required to start after a &quot; symbol?
	 * @return null if none found; otherwise the start and end index of the value
	 */
	public static SearchResult getAttributeValue(
		byte [] content, int content_length, int val_start, int val_len, boolean quotes_only)
	{
		// search the fuzzy area in front of the start of the value
		// for the start of a URL
		int start = findStartOfUrl(content, val_start, quotes_only);
		if (start < 0) {
			return null;
		}
		// if the starting quote is there, our value must include the ending quote
		// search for the end of the value starting from the last guessed-location of the value
		boolean quotes_required = ByteUtils.isQuote(content[start-1]);
		// The end search begins at the guessed end (val_start + val_len), so bytes inside the
		// guessed value are never tested as terminators.
		int end = findEndOfUrl(content, content_length, val_start + val_len, quotes_required);
		if (end < 0) {
			return null;
		}
		// The end is a quote but the start was not, so the start search is redone accepting only a
		// quote.
		if (ByteUtils.isQuote(content[end]) && !quotes_required) {
			// our guess didn't include the quotations, but it looks
			// like the value *should*
			// (e.g. this page has a quirk where they omit the start
			// quote for some values)
			quotes_required = true;
			start = findStartOfUrl(content, val_start, quotes_required);
			if (start < 0) {
				return null;
			}
		}
		// if the start of the value is a quote, the end must
		// be the matching partner quote
		if (quotes_required && content[start-1] != content[end]) {
			return null;
		}
		return new SearchResult(start, end);
	}
	
	/**
	 * Find the start and end of an attribute value (which is inside an &lt;input&gt; tag)
	 * @param content where to search
	 * @param tag start (&lt;) and end (&gt;) of the &lt;input&gt; tag. Should point
	 * at the start of the &lt; parentheses and <strong>one past</strong>
	 * the end of the &gt; parentheses. As a concrete example
	 * starting at index X of the following HTML:
	 * &lt;tag&gt; the returned result is <tt>[X,X+5]</tt><br/>
	 * *****************************X----X+5<br/>
	 * @param attrib_name name of the attribute whose 
	 * whose value should be found.
	 * @return null if none found; otherwise a search 
	 * result whose starting/end point represent the
	 * attribute's value WITHOUT the delimiters (e.g. without 
	 * the quotes) <em>if quotes are present</em><br/> i.e. it
	 * handles both of these cases: attrib="value" and attrib=value
	 */
	public static SearchResult getAttributeValue(byte [] content, SearchResult tag, byte [] attrib_name) {
		byte b;
		// The first name search begins two bytes past '<'. A match counts only if preceded by
		// whitespace and followed by whitespace or '='.
		int val_start = tag._match_start + 1; // ...skip the < 
		int val_end;
		do {
			val_start = ByteArrayUtils.findSubarrayIgnoreCase(
				content,
				val_start+1,
				tag._match_end-(val_start+1),
				attrib_name);
			if (val_start < 0) return null;
			// there should be some whitespace in front of the attribute
			// name and whitespace or an = symbol after it
			b = content[val_start+attrib_name.length];
		} while (!(ByteUtils.isWhitespace(content[val_start-1]) && (ByteUtils.isWhitespace(b) || b == '=')));
		// Moves past the name. b already holds the byte that follows it.
		val_start += attrib_name.length;
		
		// find the exact start
		while (true) {
			if (!ByteUtils.isWhitespace(b)) break;
			if (++val_start >= tag._match_end) return null; // ...end of the bounding tag
			b = content[val_start];
		}
		// skip the = symbol [required]
		if (b != '=') return null;
		// find the start of the value
		boolean quotes_required;
		do {
			val_start++;
			if (val_start >= tag._match_end) return null; // ...end of the bounding tag
			b = content[val_start];
			if (!ByteUtils.isWhitespace(b)) break;
		} while (true);
		// The opening quote is excluded from the result. The closing one must be the same
		// character.
		quotes_required = ByteUtils.isQuote(b);
		if (quotes_required) val_start++;
		// find the end
		val_end = val_start-1;
		do {
			val_end++;
			if (quotes_required) {
				if (val_end >= tag._match_end) return null; // ...end of the bounding tag
				if (content[val_start-1] == content[val_end]) break;
			} else if (ByteUtils.isWhitespace(content[val_end]) || ((val_end == tag._match_end-1) && !quotes_required)) {
				break;
			}
		} while (true);
		return new SearchResult(val_start, val_end);
	}
	
	protected static final byte EQUALS_SIGN = (byte)'=';
	protected static final byte LEFT_ANGLE_BRACKET = (byte)'<';
	protected static final byte RIGHT_ANGLE_BRACKET = (byte)'>';
}
