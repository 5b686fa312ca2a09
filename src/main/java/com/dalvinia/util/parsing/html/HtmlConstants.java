/*
 * Holds the markup delimiters, entity characters and attribute names that the HTML parsing code
 * compares against, as Strings, chars and byte arrays. The byte arrays are encoded with the
 * platform default charset. isAttributeNameChar decides which bytes may belong to an element or
 * attribute name; Element uses it to find where a tag name ends and to reject attribute matches
 * that are part of a longer name.
 */
package com.dalvinia.util.parsing.html;

public class HtmlConstants
{
    public static final String AMPERSAND_ENTITY       = "&amp;";
    public static final String END_TAG_START          = "</";
    public static final String COMMENT_START          = "<!--";
    public static final String COMMENT_END            = "-->";
    /**
     * The byte arrays are shared by every caller, so writing into one changes every later
     * comparison.
     */
    static final byte[]        END_TAG_START_BYTES    = "</".getBytes();
    public static final byte[]        AMPERSAND_ENTITY_BYTES = "&amp;".getBytes();
    
    public static final byte[] OPTION_ATTRIBUTE_SELECTED = "selected".getBytes();
    public static final byte[] INPUT_ATTRIBUTE_TYPE  = "type".getBytes();
    public static final byte[] INPUT_ATTRIBUTE_CHECKED  = "checked".getBytes();
    public static final byte[] CONTROL_ATTRIBUTE_DISABLED = "disabled".getBytes();
    public static final byte[] SELECT_ATTRIBUTE_MULTIPLE = "multiple".getBytes();
    public static final byte[] ELEMENT_ATTRIBUTE_HTTP_EQUIV = "http-equiv".getBytes();
    public static final byte[] ELEMENT_ATTRIBUTE_VALUE_SET_COOKIE = "set-cookie".getBytes();
    public static final byte[] ELEMENT_ATTRIBUTE_CONTENT = "content".getBytes();
    public static final byte[] ELEMENT_ATTRIBUTE_NAME = "name".getBytes();
    public static final byte[] ELEMENT_ATTRIBUTE_VALUE = "value".getBytes();
    public static final byte MARKUP_START = '<';
    public static final byte MARKUP_END   = '>';
    public static final char ENTITY_MARKER = '&';
    public static final char ENTITY_TERMINATOR = ';';
    public static final char ENTITY_NUMERIC_PREFIX = '#';
    public static final byte ENTITY_MARKER_RAW = '&';
    public static final byte ENTITY_TERMINATOR_RAW = ';';
    public static final byte ENTITY_NUMERIC_PREFIX_RAW = '#';
    static final byte[] COMMENT_START_BYTES = "<!--".getBytes();
    static final byte[] COMMENT_END_BYTES = "-->".getBytes();
    
    
    public static boolean isAttributeNameChar(byte value)
    {
        // Bytes of 0x80 and above are negative and widen to chars of 0xFF80 or more, which fail
        // every range below, so non-ASCII bytes never count as name characters.
        return isAttributeNameChar((char)value);
    }
    
    
    public static boolean isAttributeNameChar(char value)
    {
        // The range '-' to ':' without '/' admits '-', '.', the digits and ':'; ASCII letters and
        // '_' are added below, so 'http-equiv' reads as one name while '=' or a space ends it.
        if (value >= '-')
        {
            if (value <= ':')
            {
                if (value == '/')
                    return false;
                else
                    return true;
            }
            else if ('a' <= value && value <= 'z'
                    || 'A' <= value && value <= 'Z'
                    || value == '_')
                return true;      
        }
        return false;
    }
}
