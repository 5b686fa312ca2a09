package com.dalvinia.util.parsing.html;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.util.parsing.Region;

/**
 * <p>A region or subregion in the content of an HTML file.</p>
 *
 * <p>To construct an instance, use
 * {@link ElementType#find(byte[], int, int)}.</p>
 */
public class Element extends Region
  {
  /** Index after the '>' character that is the end of the start tag of this element. */
  protected final int _start_tag_end;

  /**
   * Constructor
   *
   * @param content binary data
   * @param start index of the '<' character that is the beginning of the start tag of this element.
   * @param start_tag_end index after the '>' character that is the end of the start tag of this element and the beginning of the content of the element.
   * @param end index of the first element not belonging to this element.
   */
  protected Element(byte[] content, int start, int start_tag_end, int end)
    {
    super(content, start, end);
    // Invariant: start < start_tag_end <= end, with '<' at start and '>' at start_tag_end-1 and at
    // end-1. For an empty element tag, start_tag_end equals end.
    if(start>=start_tag_end || start_tag_end>end) throw new IllegalArgumentException(
      "Required: "+start+"<"+start_tag_end+"<="+end);
    _start_tag_end=start_tag_end;
    if(getByteAtAbsoluteIndex(start)!='<' ||
      getByteAtAbsoluteIndex(start_tag_end-1)!='>' ||
      getByteAtAbsoluteIndex(end-1)!='>')
      throw new IllegalArgumentException(toString());
    }

  /**
   * Constructs an {@link Element} for an empty element tag.
   *
   * @param content binary data
   * @param start index of the '<' character that is the beginning of the start tag of this element.
   * @param empty_tag_end index after the '>' character that is the end of the empty tag of this element.
   */
  public Element(byte[] content, int start, int empty_tag_end)
    { this(content, start, empty_tag_end, empty_tag_end); }

  /**
   * Return the name of this element or <code>null</code>
   *
   * @return
   */
  public Region getName()
    {
    // Skips whitespace after '<' and returns null if only whitespace remains in the start tag. For
    // '< input type=x>' the name is 'input'.
    int name_start=_start;
    do
      {
      name_start++;
      if(name_start>=_start_tag_end) return null;
      }
    while(HttpConstants.isWhitespace(_content[name_start]));
    int name_end=name_start;
    // The name must end before _start_tag_end. If it runs up to that index, null is returned.
    while(HtmlConstants.isAttributeNameChar(_content[name_end]))
      {
      name_end++;
      if(name_end>=_start_tag_end) return null;
      }
    return new Region(_content, name_start, name_end);
    }

  /**
   * Return an {@link Element} that contains the content of this object;
   * should be overridden by {@link ContentElement}.
   *
   * @param last_child
   * @param element_type
   * @return
   */
  public Element getNextChild(Element last_child, ElementType element_type)
    { return null; }

  /**
   * Returns the value of the first attribute with specified name,
   * converted to String or <code>null</code> if there was no such attribute.
   *
   * @param attrName
   * @return
   */
  public String getAttributeValue(String attrName)
    {
    // Both attrName and the value use the platform default charset.
    Region value = getAttributeValue(attrName.getBytes());
    return value==null ? null : value.toString();
    }

  /**
   * Return whether the named attribute exists in this element.
   *
   * @param attrName
   * @return null if it doesn't exist, otherwise a non-null Boolean and as
   * is set on this element.
   */
  public Boolean hasAttributeSet(byte[] attrName)
    {
    int valueStart = findNameDelimiterForAttribute(attrName);
    if (valueStart < 0)
      {return null;} //attribute not specified in this element
    // No '=' after the name, or an unclosed quoted value, counts as set, so '<input checked>'
    // gives TRUE.
    Region value = getAttributeValueFollowingDelimiter(valueStart);
    if(value==null)
      return Boolean.TRUE;
    // A value equal to the name ignoring case, or 'true' in any case, gives TRUE.
    // checked="checked" is TRUE and checked="no" is FALSE.
    return value.contentEqualsIgnoreCase(attrName) ||
           Boolean.parseBoolean(value.toString()) ?
           Boolean.TRUE : Boolean.FALSE;
    }

  /**
   * Find and return the index after the first instance of the ignore-case-matched
   * attrName string in the start tag that is preceeded
   * and followed by non {@link HtmlConstants#isAttributeNameChar(byte)}
   * characters.
   *
   * @param attrName
   * @return
   */
  private int findNameDelimiterForAttribute(byte[] attrName)
    {
    // The search begins at _start+2, past '<' and the byte after it.
    int name_start = _start+1;
    int name_end;
    do
      {
      name_start++;
      name_start = ByteArrayUtils.findSubarrayIgnoreCase(
        _content,
        name_start,
        _start_tag_end-name_start,
        attrName);
      if (name_start<0) return -1;
      name_end = name_start + attrName.length;
      }
    // A match inside a longer name is skipped and the search goes on. Looking for 'type' in
    // 'datatype=x type=y' passes over the first hit.
    while(HtmlConstants.isAttributeNameChar(_content[name_start-1]) ||
          HtmlConstants.isAttributeNameChar(_content[name_end]) ||
          isInsideQuotedValue(name_start));
    // Returns the index right after the name, where whitespace or '=' may follow.
    return name_end;
    }

  /**
   * Return whether the specified index lies inside a quoted attribute value of the start tag.
   *
   * @param index
   * @return
   */
  private boolean isInsideQuotedValue(int index)
    {
    byte quote=0;
    byte prev=0;
    for(int i=_start+1;i<index;i++)
      {
      byte b=_content[i];
      if(quote!=0)
        { if(b==quote) quote=0; }
      else if(prev=='=' && HttpConstants.isQuote(b)) quote=b;
      if(!HttpConstants.isWhitespace(b)) prev=b;
      }
    return quote!=0;
    }

  /**
   * Find the value of an attribute whose name matches the specified value.
   *
   * @param delim
   * @return the value following the match or null
   */
  private Region getAttributeValueFollowingDelimiter(int delim)
    {
    while(HttpConstants.isWhitespace(_content[delim])) delim++;
    // Without '=' the attribute has no value and null is returned.
    if(_content[delim]!='=') return null;
    // skip white space, read attr value until whitespace is encountered (if attr is quoted, then reading
    // whitespace is allowed)
    do delim++;
    while(HttpConstants.isWhitespace(_content[delim]));
    // A quoted value must close with the same quote that opened it, so a double quote inside
    // single quotes is kept. The quotes are not part of the returned region.
    boolean quoted=HttpConstants.isQuote(_content[delim]);
    if(quoted) delim++;
    // value_end starts one before the value because the loop increments first. An unquoted value
    // ends at whitespace or at the closing '>', so '<a href=x>' gives 'x'.
    int value_end=delim-1;
    boolean value_end_found;
    do
      {
      value_end++;
      if(quoted)
        {
        // An unclosed quote returns null.
        if(value_end>=_start_tag_end) return null;
        value_end_found=(_content[delim-1]==_content[value_end]);
        }
      else value_end_found=HttpConstants.isWhitespace(_content[value_end]) ||
                           value_end==_start_tag_end-1;
      }
    while(!value_end_found);
    return new Region(_content, delim, value_end);
    }

  /**
   * Find and return the value of the first attribute in the start tag that
   * is preceeded and followed by non {@link HtmlConstants#isAttributeNameChar(byte)}
   * characters.
   *
   * @param attrName
   * @return The Region or null if no such attribute exists.
   */
  public Region getAttributeValue(byte[] attrName)
    {
    int value_start = findNameDelimiterForAttribute(attrName);
    if (value_start < 0)
      return null;
    return getAttributeValueFollowingDelimiter(value_start);
    }
  }
