/*
 * Represents one HTML element as a Region over the raw bytes, from its '<' to its final '>', with
 * _start_tag_end marking the byte after the start tag's '>'. The name and attribute lookups scan
 * only the start tag. findNameDelimiterForAttribute finds a whole-word, case-insensitive attribute
 * name outside quoted values, and getAttributeValueFollowingDelimiter then reads an optional '='
 * and a quoted or unquoted value. getNextChild returns null here, so children come only from
 * subclasses that override it.
 */
package com.dalvinia.util.parsing.html;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.util.parsing.Region;

public class Element extends Region
{
    protected final int _start_tag_end;
    
    
    protected Element(final byte[] content, final int start, int start_tag_end, int element_end)
    {
        super(content, start, element_end);

        // start < start_tag_end makes the start tag at least one byte long, and start_tag_end <=
        // element_end keeps it inside the element; in the three-argument form the two ends are the
        // same.
        if (start >= start_tag_end || start_tag_end > element_end)
            throw new IllegalArgumentException(
                    "Required: "+start+"<"+start_tag_end+"<="+element_end);
        this._start_tag_end = start_tag_end;

        // When start_tag_end equals element_end, the last two checks test the same '>' byte.
        if (this.getByteAtAbsoluteIndex(start) != HtmlConstants.MARKUP_START 
                || this.getByteAtAbsoluteIndex(start_tag_end - 1) != HtmlConstants.MARKUP_END
                || this.getByteAtAbsoluteIndex(element_end - 1) != HtmlConstants.MARKUP_END)
            throw new IllegalArgumentException(this.toString());
    }
    
    
    public Element(final byte[] content, final int start, final int element_end)
    {
        // For an element with no separate end tag, such as <br>, the start tag is the whole
        // element.
        this(content, start, element_end, element_end);
    }
      
    
    public Region getName()
    {
        // Skips the '<' and any whitespace after it; a start tag holding nothing but '<' and
        // whitespace has no name, so null is returned.
        int name_start = this._start;
        do
        {
            name_start++;
            if (name_start >= this._start_tag_end)
                return null;
        }
        while (ByteUtils.isWhitespace(this._content[name_start]));
        
        int name_end = name_start;
        do 
        {
            // The name ends at the first byte that is not a name character, so '<a href' gives 'a'
            // and '<br>' gives 'br'.
            if (!HtmlConstants.isAttributeNameChar(this._content[name_end]))
                return new Region(this._content, name_start, name_end);
            name_end++;
        } 
        while (name_end < this._start_tag_end);
        
        return null;
    }
    
    
    public Element getNextChild(final Element last, final ElementType searcher)
    {
        // Empty elements
        return null;
    }
    
    
    /**
     * Returns null if the attribute is absent or has no value.
     */
    public String getAttributeValue(final String name)
    {
        final Region r = this.getAttributeValue(name.getBytes());
        return r == null ? null : r.toString();
    }
    
    
    /**
     * Check for an attribute with only the name specified.  Return true
     * if the name is found without a value, its value equals the name or
     * its value is set to "true". Return null if the attribute is absent.
     */
    public Boolean hasAttributeSet(final byte[] attribute_name)
    {
        final int delimiter_index = this.findNameDelimiterForAttribute(attribute_name);
        if (delimiter_index < 0)
            return null;
        
        // An attribute with no '=' counts as set, as in <option selected>.
        final Region value = this.getAttributeValueFollowingDelimiter(delimiter_index);
        if (value == null)
            return true;
        
        if (value.contentEqualsIgnoreCase(attribute_name))
            return true;
        
        // Any other value counts as set only if it parses as "true" ignoring case, so
        // selected="no" gives false.
        final boolean parsed = Boolean.parseBoolean(value.toString());
        return (parsed);
    }

    
    private int findNameDelimiterForAttribute(final byte[] attribute_name)
    {
        int delimiter_index;
        // The first search starts two bytes after '<'; each retry starts one byte past the
        // previous match.
        int search_offset = this._start + 1;
        do
        {
            search_offset++;
            search_offset = ByteArrayUtils.findSubarrayIgnoreCase(this._content, 
                                                                    search_offset, 
                                                                    this._start_tag_end - search_offset, 
                                                                    attribute_name);
            if (search_offset < 0)
                return -1;
            delimiter_index = search_offset + attribute_name.length;
        }
        // A match is rejected if a name character touches it on either side, as with 'name' inside
        // 'username', or if it lies inside a quoted value such as title="name".
        while (HtmlConstants.isAttributeNameChar(this._content[search_offset - 1])
                || HtmlConstants.isAttributeNameChar(this._content[delimiter_index])
                || isInsideQuotedValue(search_offset));
        
        return delimiter_index;
    }
    
    
    /** Whether the index lies inside a quoted attribute value of the start tag. */
    private boolean isInsideQuotedValue(int index)
    {
        byte quote = 0;
        byte prev = 0;
        // Remembers the last non-whitespace byte, so a quote opens a value only right after '='
        // (whitespace may come between); inside a value, only the same quote character closes it.
        for (int i = this._start + 1; i < index; i++)
        {
            byte b = this._content[i];
            if (quote != 0)
            {
                if (b == quote)
                    quote = 0;
            }
            else if (prev == '=' && ByteUtils.isQuote(b))
                quote = b;
            if (!ByteUtils.isWhitespace(b))
                prev = b;
        }
        return quote != 0;
    }
    
    
    private Region getAttributeValueFollowingDelimiter(int delimiter_index)
    {
        // Whitespace may surround '='; if no '=' follows the name, the attribute has no value and
        // null is returned.
        for (; ByteUtils.isWhitespace(this._content[delimiter_index]); delimiter_index++);
        if (this._content[delimiter_index] != '=')
            return null;

        do
            delimiter_index++;
        while (ByteUtils.isWhitespace(this._content[delimiter_index]));

        // If quoted the value must be followed by same quote
        final boolean quoted = ByteUtils.isQuote(this._content[delimiter_index]);
        if (quoted)
            delimiter_index++;
        final int value_start = delimiter_index;

        int value_end = value_start - 1;
        while (true)
        {
            value_end++;

            final boolean is_end;
            if (quoted)
            {
                if (value_end >= this._start_tag_end)
                    return null;
                // Compares with the opening quote at value_start - 1, so a double-quoted value may
                // contain single quotes; a value still unclosed at the end of the start tag gives
                // null.
                is_end = this._content[value_start - 1] == this._content[value_end];
            }
            else
                is_end = ByteUtils.isWhitespace(this._content[value_end]) 
                            || value_end == (this._start_tag_end - 1);
            if (is_end)
                break;
        }

        // The end is exclusive, so the closing quote or delimiter is left out of the value.
        return new Region(this._content, value_start, value_end);
    }
    
    
    public Region getAttributeValue(final byte[] attrib_name)
    {
        final int delimiter_index = this.findNameDelimiterForAttribute(attrib_name);
        if (delimiter_index < 0)
            return null;
        return this.getAttributeValueFollowingDelimiter(delimiter_index);
    }
}
