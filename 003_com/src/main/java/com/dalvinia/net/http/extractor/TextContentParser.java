package com.dalvinia.net.http.extractor;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HttpConstants;

/**
 * This class parses text content for certain types of content found in HTML documents.
 * 
 */
public class
TextContentParser
{
/**
 * Finds the first occurrence of an URL-encoding start tag (quote or
 * whitespace in strict HTML) prior to a given offset.
 * 
 * @param bytes      Data buffer to search.
 * @param offset     Position to check prior to.
 * @param strict     <i>true</i> to find a quote in an attribute value even
 *                   if there is non-whitespace between the quote and the
 *                   preceding equals sign (=).
 * @return  The offset into the buffer where the URL starts, negative if not found.
 */
public static int
findStartOfUrl(
    byte[] bytes,
    int offset,
    boolean strict
    )
{
    // Scans backward from offset only while i is above zero, so index 0 is never examined.
    int i = offset;
    while (i>0)
    {
        // A quote ends the scan; the URL begins on the byte after it.
        if (HttpConstants.isQuote( bytes[i] ))
            return i+1;
        // In non-strict mode whitespace also bounds the value. The scan then turns forward,
        // looking for an '=' between that whitespace and offset, so for "href =abc" the start is
        // just past the '='.
        if (!strict && HttpConstants.isWhitespace( bytes[i] ))
        {
            int start = i;
            // The bytes[i] test runs before the bound test; it stays in range because i never
            // passes offset.
            while (bytes[i] != '=' && i<offset)
                i++;
            // Returns just past the '=' if one lies between the whitespace and offset, otherwise
            // the byte after the whitespace.
            if (bytes[i] == '=')
                return i+1;
            return start+1;
        }
        i--;
    }
    return -1;
}

/**
 * Finds the first occurrence of an URL-encoding end tag (quote or
 * whitespace in strict HTML) after a given offset.
 * @param bytes      Data buffer to search.
 * @param stop       Position to check past.
 * @param strict     <i>true</i> to find a quote in an attribute value even
 *                   if there is non-whitespace between the quote and the
 *                   preceding equals sign (=).
 * @return  The offset into the buffer where the URL ends, negative if not found.
 */
public static int
findEndOfUrl(
    byte[] bytes,
    int stop,
    int offset,
    boolean strict
    )
{
    // stop is exclusive; -1 when no terminator lies in [offset, stop).
    for (int i=offset; i<stop; i++)
    {
        byte ref = bytes[i];
        // Whitespace ends the value only in non-strict mode; quotes and tag brackets always end
        // it.
        if ((!strict && HttpConstants.isWhitespace( ref ))
            || HttpConstants.isQuote( ref ))
            return i;
        char tst = (char) ref;
        if (tst == '>' || tst=='<')
            return i;
    }
    return -1;
}

/**
 * Finds the first occurrence of an opening input tag prior to a given position.
 * @param bytes      Data buffer to search.
 * @param offset     Position to check prior to.
 *
 * @return  The offset into the buffer where the tag starts, negative if not found.
 */
public static int
findStartOfInputTag(
    byte[] bytes,
    int offset
    )
{
    for (int i=offset; i>=0; i--)
    {
        // The byte at offset itself is tested first.
        if (bytes[i] == '<')
            return i;
        // A '>' met before any '<' means offset lies between tags, not inside one.
        if (bytes[i] == '>')
            return -1;
    }
    return -1;
}

/**
 * Finds the first occurrence of an opposing closing tag marker ('>')
 * for a tag given its starting offset.
 * 
 * @param bytes      Data buffer to search.
 * @param stop       Position to check past.
 * @param offset     Position to start with.
 * 
 * @return the offset of the character that matched '>' or -1 if none
 */
public static int
findEndOfTagAttributes(
    byte[] bytes,
    int stop,
    int offset
    )
{
    // stop is inclusive here, unlike in findEndOfUrl, so it must be a valid index.
    for (int i=offset; i<=stop; i++)
    {
        if (bytes[i] == '>')
            return i;
        // A '<' before any '>' means another tag starts before this one closes.
        if (bytes[i] == '<')
            return -1;
    }
    return -1;
}

/**
 * Finds the opening/closing tag markers ('<' and '>') for the
 * tag enclosing a given position.
 * Nothing is found if another tag marker is encountered first.
 * 
 * @param bytes      Data buffer to search.
 * @param stop       Position to check before.
 * @param offset     Position to start with.
 * 
 * @return a SearchResult pointing to the character that matched '<' and
 *         just past the character that matched '>', or null if nothing found.
 */
public static SearchResult
enclosingTag(
    byte[] bytes,
    int stop,
    int offset
    )
{
    int i = offset;
    char c;
    do
    {
        // The backward scan starts one byte before offset; the forward scan below starts at offset
        // itself.
        i--;
        if (i < 0)
            return null;
        c = (char) bytes[i];
        if (c == '>')
            return null;
    } while (c != '<');
    int j = offset;
    char d;
    do
    {
        // stop is exclusive. j ends one past the '>'; for "<a href>" and offset 3 the result is
        // (0, 8).
        if (j >= stop)
            return null;
        d = (char) bytes[j++];
        if (d == '<')
            return null;
    } while (d != '>');
    return new SearchResult( i, j );
}

/** End tag start marker. */
private static final byte[] END_TAG_START = "</".getBytes( );

/**
 * Finds the opening/closing tag markers ('<' and '>') for the parent
 * tag of a given child tag. The parent tag must have an opening tag
 * containing the key.
 * Nothing is found if a closing tag is encountered on the way back.
 * 
 * @param bytes      Data buffer to search.
 * @param offset     Position to start with.
 * @param key        Substring to match within the parent tag.
 * 
 * @return a SearchResult pointing to the character that matched '<' and
 *         just past the character that matched '>', or null if nothing found.
 */
public static SearchResult
parentTagStart(
    byte[] bytes,
    int offset,
    byte[] key
    )
{
    // offset must point at the child tag's '<'.
    if (bytes[offset] != '<')
        throw new IllegalArgumentException( "Index " + offset + " does not start with a child tag" );
    // Counts openers still owed. Each "</key" met going backward needs one more "<key" before the
    // parent is reached, so nested tags with the same name are skipped.
    int opens_needed = 1;
    int i = offset;
    do
    {
        // Each pass searches only the bytes before the previous match.
        i = ByteArrayUtils.findLastSubarrayIgnoreCase
            ( bytes, 0, i-1, key );
        if (i<0)
            return null;
        int j = i-1;
        // Whitespace between '<' (or "</") and the name is skipped.
        while (HttpConstants.isWhitespace( bytes[j] ))
        {
            j--;
            if (j<0)
                return null;
        }
        // Matches not preceded by '<' or "</", such as text or attribute values, leave the count
        // unchanged.
        if (bytes[j] == '<')
        {
            opens_needed--;
        }
        else if (j>=1 && ByteArrayUtils.startsWith( bytes, j-1, END_TAG_START ))
        {
            opens_needed++;
        }
    } while (opens_needed > 0);
    // The child's '<' is the stop, so the parent's '>' must come before the child tag begins.
    return enclosingTag( bytes, offset, i );
}

/**
 * Locates the value portion of an HTML attribute given the matching
 * key.  Intended for bounded ranges; will fail if the value runs up to
 * the edge of the buffer.
 * 
 * @param bytes      Data buffer to search.
 * @param stop       Position to check past.
 * @param offset     Position to check prior to.
 * @param strict     <i>true</i> to find a quote in an attribute value even
 *                   if there is non-whitespace between the quote and the
 *                   preceding equals sign (=).
 * @return a SearchResult pointing to the character that starts and ends
 *         the attribute value.
 */
public static SearchResult
getAttributeValue(
    byte[] bytes,
    int stop,
    int offset,
    boolean strict
    )
{
    // Both ends are searched from the same offset with the same strictness: backward for the
    // start, forward for the end.
    int value_start = findStartOfUrl( bytes, offset, strict );
    if (value_start<0)
        return null;
    int value_end = findEndOfUrl( bytes, stop, offset, strict );
    if (value_end<0)
        return null;
    return new SearchResult( value_start, value_end );
}

/**
 * Locates the value portion of an HTML attribute given the matching
 * key.  Intended for unbounded ranges.
 * 
 * @param bytes      Data buffer to search.
 * @param stop       Position to check past.
 * @param offset     Position to check prior to.
 * @param length     Length of value to encode without bounds check.
 * @param strict     <i>true</i> to find a quote in an attribute value even
 *                   if there is non-whitespace between the quote and the
 *                   preceding equals sign (=).
 * @return a SearchResult pointing to the character that starts and ends
 *         the attribute value.
 */
public static SearchResult
getAttributeValue(
    byte[] bytes,
    int stop,
    int offset,
    int length,
    boolean strict
    )
{
    int value_start = findStartOfUrl( bytes, offset, strict );
    if (value_start<0)
        return null;
    // Strictness is replaced by whether a quote opens the value, so whitespace inside a quoted
    // value does not end it.
    strict = HttpConstants.isQuote( bytes[value_start-1] );
    // The end search starts past the known value length, so terminators inside those bytes are not
    // seen.
    int value_end = findEndOfUrl
        ( bytes, stop, offset+length, strict );
    if (value_end<0)
        return null;
    // A closing quote with no opening quote means the start was taken at whitespace; the start is
    // searched again, this time for the quote.
    if (HttpConstants.isQuote( bytes[value_end] ) && !strict)
    {
        strict = true;
        value_start = findStartOfUrl( bytes, offset, strict );
        if (value_start<0)
            return null;
    }
    if (strict)
    {
        // The opening and closing quotes must be the same character, so 'abc" is rejected.
        if (bytes[value_start-1] != bytes[value_end])
            return null;
    }
    return new SearchResult( value_start, value_end );
}

/**
 * Returns the tag_result adjusted to the value portion of the given attribute name.
 *
 * @param bytes          Buffer of bytes containing the tag.
 * @param tag_result     Before value for the match where the attribute is sought.
 * @param name           The name of the attribute to look for.
 */
public static SearchResult
getAttributeValue(
    byte[] bytes,
    SearchResult tag_result,
    byte[] name )
{
    // After the increment below, the first search starts two bytes past the '<'.
    int match = tag_result._match_start+1;
    byte after;
    do
    {
        match++;
        match = ByteArrayUtils.findSubarrayIgnoreCase( bytes, match, tag_result._match_end-match, name );
        if (match<0)
            return null;
        // The name counts only when whitespace precedes it and whitespace or '=' follows, so "id"
        // does not match inside "data-id" or "idx".
        after = bytes[match+name.length];
    } while (!(HttpConstants.isWhitespace( bytes[match-1] ) &&
                (HttpConstants.isWhitespace( after ) || after == '=')));
    int c = match+name.length;
    // Whitespace may sit between the name and '='. Reaching the tag end means there is no value.
    while (HttpConstants.isWhitespace( after ))
    {
        c++;
        if (c >= tag_result._match_end)
            return null;
        after = bytes[c];
    }
    // An attribute without '=' yields null.
    if (after != '=')
        return null;
    do
    {
        c++;
        if (c >= tag_result._match_end)
            return null;
    } while (HttpConstants.isWhitespace( bytes[c] ));
    // start is the opening quote, or the byte just before an unquoted value, so start+1 is always
    // the first value byte.
    boolean quoted = HttpConstants.isQuote( bytes[c] );
    if (quoted)
        c++;
    int start = c-1;
    int end = start;
    boolean done;
    do
    {
        end++;
        if (quoted)
        {
            if (end >= tag_result._match_end)
                return null;
            // A quoted value ends at the same quote character; if none comes before the tag end
            // the result is null.
            done = bytes[start] == bytes[end];
        }
        else
        {
            // An unquoted value ends at whitespace or at the tag's last byte, which is excluded.
            done = HttpConstants.isWhitespace( bytes[end] ) || (end==tag_result._match_end-1);
        }
    } while (!done);
    // <a id="x1"> spanning (0, 11) gives (7, 9), and <a id=x1> spanning (0, 9) gives (6, 8); both
    // cover x1.
    return new SearchResult( start+1, end );
}
}
