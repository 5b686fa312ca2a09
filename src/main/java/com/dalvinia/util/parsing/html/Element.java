package com.dalvinia.util.parsing.html;

import static com.dalvinia.util.parsing.html.HtmlConstants.MARKUP_END;
import static com.dalvinia.util.parsing.html.HtmlConstants.MARKUP_START;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.util.parsing.Region;

/**
 * A parsed HTML element: a region of a document that begins with a
 * start tag.  Searching for elements is done by {@link ElementType#find}.
 */
public class Element extends Region {
  protected final int _start_tag_end;

  /**
   * @param document Raw HTML source.  This array may not be modified.
   * @param start The zero-based index of the element's start in the document.
   * @param start_tag_end The index of the character in the document
   *            following the end of the start tag.
   * @param element_end The index of the character in the raw HTML
   *            source following the element's end.
   */
  protected Element(byte[] document, int start, int start_tag_end, int element_end) {
    super(document, start, element_end);
    // The start tag is at least one byte long and never extends past the element.
    if (!(start < start_tag_end && start_tag_end <= element_end)) {
      throw new IllegalArgumentException(
          "Required: " + start + "<" + start_tag_end + "<=" + element_end);
    }
    _start_tag_end = start_tag_end;
    // The element starts with '<'; its start tag and the whole element both end with '>'.
    if (this.getByteAtAbsoluteIndex(start) != MARKUP_START) {
      throw new IllegalArgumentException(this.toString());
    }
    if (this.getByteAtAbsoluteIndex(start_tag_end - 1) != MARKUP_END) {
      throw new IllegalArgumentException(this.toString());
    }
    if (this.getByteAtAbsoluteIndex(element_end - 1) != MARKUP_END) {
      throw new IllegalArgumentException(this.toString());
    }
  }

  /**
   * @param document Raw HTML source.  This array may not be modified.
   * @param start The zero-based index of the element's start in the document.
   * @param element_end The index of the character in the document
   *            following the end of the start tag.
   */
  public Element(byte[] document, int start, int element_end) {
    // A self-contained element: the start tag is the whole element.
    this(document, start, element_end, element_end);
  }

  /**
   * Get the element's name region minus the opening angle bracket.
   */
  public Region getName() {
    int name_start = _start;
    // Whitespace after '<' is skipped; a tag that ends before any name gives null.
    do {
      ++name_start;
      if (name_start >= _start_tag_end) {
        return null;
      }
    } while (ByteUtils.isWhitespace(_content[name_start]));

    int name_end = name_start;
    // The name stops at the first byte that isn't a name byte; "<input type=x>" gives "input".
    while (HtmlConstants.isAttributeNameChar(_content[name_end])) {
      ++name_end;
      if (name_end >= _start_tag_end) {
        return null;
      }
    }
    return new Region(_content, name_start, name_end);
  }

  /**
   * Get the element's first/next child element of the specified type.
   * 
   * @param last The last child found by a search, or null to start
   * with the first child.
   * @param searcher The type of child to find.
   * @return The child element or null.
   */
  public Element getNextChild(Element last, ElementType searcher) {
    // Plain elements have no content, so they never have children.
    return null;
  }

  /**
   * @param name The attribute name.
   * @return The attribute's value, or null if the element does not
   * have the attribute.
   */
  public String getAttributeValue(String name) {
    Region value = getAttributeValue(name.getBytes());
    return value == null ? null : value.toString();
  }

  /**
   * It is often the case that the existence of an attribute indicates
   * a flag, e.g. the option is set as selected but would be interpreted
   * as boolean false because no value is associated with the attribute.
   * 
   * @return {@code true} if the attribute is set without a value, to its
   * own name or to "true", {@code false} if it is set to another value,
   * {@code null} if the element does not have the attribute.
   */
  public Boolean hasAttributeSet(byte[] attribute_name) {
    int delimiter = findNameDelimiterForAttribute(attribute_name);
    if (delimiter < 0) {
      return null;
    }
    Region value = getAttributeValueFollowingDelimiter(delimiter);
    if (value == null) return Boolean.TRUE;
    // Example: selected="selected" or selected="TRUE" give true, and selected="no" gives false.
    return value.contentEqualsIgnoreCase(attribute_name) || Boolean.parseBoolean(value.toString());
  }

  /**
   * 
   * @param attribute_name The attribute name to look for.
   * @return Index of the character following the attribute's name or a negative value.
   */
  private int findNameDelimiterForAttribute(byte[] attribute_name) {
    // The search begins two bytes after '<', so the name right after '<' is never taken as an
    // attribute.
    int val_start = _start + 1;
    while (true) {
      // Case-insensitive search inside the start tag only; each retry starts one byte past the
      // previous hit.
      val_start = ByteArrayUtils.findSubarrayIgnoreCase(
          _content, ++val_start, _start_tag_end - val_start, attribute_name);
      if (val_start < 0) {
        return -1;
      }
      int delim_index = val_start + attribute_name.length;
      // The match must be a whole name: "data-type" does not match "type" because '-' is a name
      // byte.
      if (! HtmlConstants.isAttributeNameChar(_content[val_start - 1]) &&
          ! HtmlConstants.isAttributeNameChar(_content[delim_index]) &&
          ! isInsideQuotedValue(val_start)) {
        return delim_index;
      }
    }
  }

  /**
   * Whether the index lies inside a quoted attribute value of the start tag.
   */
  private boolean isInsideQuotedValue(int index) {
    byte quote = 0;
    byte prev = 0;
    for (int i = _start + 1; i < index; i++) {
      byte b = _content[i];
      if (quote != 0) {
        if (b == quote) quote = 0;
      } else if (prev == '=' && ByteUtils.isQuote(b)) {
        quote = b;
      }
      if (! ByteUtils.isWhitespace(b)) prev = b;
    }
    return quote != 0;
  }

  /**
   * 
   * @param delim_index Index of the character following the attribute's name.
   * @return The region of the attribute value, without quotes, or null if
   * there is no equals sign or a quoted value is not closed in the tag.
   */
  private Region getAttributeValueFollowingDelimiter(int delim_index) {
    while (ByteUtils.isWhitespace(_content[delim_index])) ++delim_index;
    // A name without '=' has no value; hasAttributeSet treats this as a set flag.
    if (_content[delim_index] != '=') return null;
    do {
      ++delim_index;
    } while (ByteUtils.isWhitespace(_content[delim_index]));
    // A quoted value must close with the same quote byte it opened with.
    boolean quoted = ByteUtils.isQuote(_content[delim_index]);
    if (quoted) ++delim_index;
    int val_end = delim_index - 1;
    boolean is_end;
    do {
      ++val_end;
      if (quoted) {
        // A quoted value that isn't closed before the tag ends gives null.
        if (val_end >= _start_tag_end) return null;
        is_end = _content[delim_index - 1] == _content[val_end];
      } else {
        // An unquoted value ends at whitespace or at the closing '>'; in <input value=abc> it is
        // "abc".
        is_end = ByteUtils.isWhitespace(_content[val_end]) || 
            (val_end == _start_tag_end - 1);
      }
    } while (!is_end);
    // The region excludes the quotes.
    return new Region(_content, delim_index, val_end);
  }

  /**
   * @param attrib_name The attribute name.
   * @return The region of the attribute's value, or null if the element
   * does not have the attribute or it has no value.
   */
  public Region getAttributeValue(byte[] attrib_name) {
    int delimiter = findNameDelimiterForAttribute(attrib_name);
    if (delimiter < 0) {
      return null;
    }
    return getAttributeValueFollowingDelimiter(delimiter);
  }
}
