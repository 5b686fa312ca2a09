package com.dalvinia.util.parsing.html;

import static com.dalvinia.util.parsing.html.HtmlConstants.COMMENT_END_BYTES;
import static com.dalvinia.util.parsing.html.HtmlConstants.COMMENT_START_BYTES;
import static com.dalvinia.util.parsing.html.HtmlConstants.MARKUP_END;
import static com.dalvinia.util.parsing.html.HtmlConstants.MARKUP_START;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A type of HTML element that can be searched for in a document,
 * skipping comments.
 */
public class ElementType {

  protected final byte[] _name_bytes;
  
  protected final String _name;

  protected ElementType(String name) {
    _name = name.trim();
    this._name_bytes = _name.getBytes();
    if (_name_bytes.length == 0) {
      throw new IllegalArgumentException("Name may not be blank");
    }
    // Registered under the name exactly as passed, before trimming.
    RECOGNIZED_ELEMENT_TYPES.put(name, this);
  }

  public static ElementType getType(String name) {
    return RECOGNIZED_ELEMENT_TYPES.get(name);
  }

  public Element find(String content) {
    byte[] bts = content.getBytes();
    return find(bts, 0, bts.length);
  }

  public Element find(byte[] content, int start, int content_end) {
    Element ele;
    int comment, cmt_end;
    // The document is searched in stretches between comments, so tags inside comments are never
    // found.
    while ((comment = ByteArrayUtils.findSubarray(content, start,
          content_end - start, COMMENT_START_BYTES)) >= 0) {
      // A start tag before the comment may still have its content run past the comment, up to
      // content_end.
      if ((ele = findStartTagInRegion(content, start, comment, content_end)) != null) {
        return ele;
      }
      cmt_end = comment + COMMENT_START_BYTES.length;
      cmt_end = ByteArrayUtils.findSubarray(content, cmt_end,
          content_end - cmt_end, COMMENT_END_BYTES);
      // An unclosed comment hides the rest of the document, so nothing is found.
      if (cmt_end < 0) return null;
      start = cmt_end + COMMENT_END_BYTES.length;
    }
    return findStartTagInRegion(content, start, content_end, content_end);
  }

  private Element findStartTagInRegion(
      byte[] content, int start, int comment_start, int parent_end) {
    int name_end, markup_end;
    // Paired with the increment below, so the first search includes the byte at start.
    --start;
    do {
      ++start;
      // Search length is cut by the name length, so a '<' too close to the comment can't begin a
      // match.
      start = ByteArrayUtils.findChar(MARKUP_START, content, start, comment_start - start - _name_bytes.length);
      if (start < 0) return null;
    } while ((name_end = isNameMatch(content, start + 1, comment_start)) < 0);
    if ((markup_end = ByteArrayUtils.findChar(MARKUP_END, content, name_end,
        comment_start - name_end)) < 0) {
      return null;
    }
    int tag_end = markup_end;
    // Steps back over whitespace before '>' to detect "/>" as in "<input />".
    do {
      --tag_end;
    } while (ByteUtils.isWhitespace(content[tag_end]));
    if (content[tag_end] == '/') {
      // A self-closing tag never gets content, whatever its type.
      return new Element(content, start, markup_end + 1);
    } else {
      return createElementFromStartTag(content, start, markup_end + 1, comment_start, parent_end);
    }
  }

  /**
   * Does some offset text match this finder's element's _name minus any
   * angle bracket?
   * 
   * @param offset Offset relative to the document, not start tag.
   * @return The first content character after the _name, or a negative
   * value to indicate a match was not found.
   */
  protected final int isNameMatch(byte[] content, int offset, int end) {
    // Leaves room for the name plus one following byte, so content[offset] after the name stays
    // below end.
    end -= _name_bytes.length + 1;
    while (true) {
      if (offset > end) return -1;
      // Whitespace between '<' and the name is allowed.
      if (! ByteUtils.isWhitespace(content[offset])) break;
      ++offset;
    }
    if (ByteArrayUtils.startsWithIgnoreCase(content, offset, _name_bytes)) {
      offset += _name_bytes.length;
      // The byte after the name must end it: "<inputx" does not match "input", "<input " does.
      return HtmlConstants.isAttributeNameChar(content[offset]) ? -1 : offset;
    }
    return -1;
  }

  /**
   * Subclasses can distinguish what should
   * be done with different types of elements.
   * @return A non-null {@link Element} or {@link ContentElement}
   */
  protected Element createElementFromStartTag(
        byte[] content, int tag_start, int tag_end,
        int comment_start, int parent_end) {
    return new Element(content, tag_start, tag_end);
  }

  public String getName() {
    return _name;
  }

  public String toString() {
    return _name;
  }

  /**
   * Visit each element of this type in the content.
   * @param content The document to search.
   * @param content_end The index where the search ends.
   * @param visitor The visitor method to use.
   * @return null or the non null value the visitor method returned.
   */
  public final <R> R visitElementsIn(
      byte[] content, int content_end, ElementVisitor<R> visitor) {
    int offset=0;
    Element element;
    // Each search resumes after the previous element, so same-type elements nested inside one are
    // not visited.
    while ((element = find(content, offset, content_end)) != null) {
      R result = visitor.visit(element);
      // The first non-null visitor result ends the walk.
      if (result != null) return result;
      offset = element._end;
    }
    return null;
  }

  /**
   * Element types by name.
   */
  private static final Map<String, ElementType> RECOGNIZED_ELEMENT_TYPES =
        new HashMap<String, ElementType>();

  public static final ElementType INPUT = new ElementType("input");
  public static final ElementType META = new ElementType("meta");
  public static final ContentElementType FORM= new ContentElementType( "form");
  public static final ContentElementType HEAD= new ContentElementType( "head");
  public static final ContentElementType LABEL=new ContentElementType("label");
  public static final ContentElementType SELECT=new ContentElementType("select");
  public static final ContentElementType OPTION=new ContentElementType("option");
}
