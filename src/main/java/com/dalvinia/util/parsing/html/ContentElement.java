package com.dalvinia.util.parsing.html;

import static com.dalvinia.util.parsing.html.HtmlConstants.MARKUP_START;

import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.parsing.Region;

/**
 * Represents a parsed HTML element that can contain other
 * elements. 
 */
public class ContentElement extends Element {
  /**
   * Index of the '<' that begins the end tag; content runs from _start_tag_end up to here.
   */
  protected final int _content_end;

  /**
   * @param document Raw HTML source.  This array may not be modified.
   * @param start The zero-based index of the element's start in the document.
   * @param start_tag_end The index of the character in the document
   *            following the end of the start tag.
   * @param content_end The zero-based index of the character in the raw HTML
   *            source where the element's content ends
   * @param element_end The index following the element's end.
   */
  public ContentElement(byte[] document, int start, int start_tag_end, int content_end, int element_end) {
    super(document, start, start_tag_end, element_end);
    if (content_end < start_tag_end) {
      throw new IllegalArgumentException("Required: " + start_tag_end + " <= " + content_end);
    }
    // Requires the content to end exactly at the start of the end tag.
    if (this.getByteAtAbsoluteIndex(content_end) != MARKUP_START) {
      throw new IllegalArgumentException(this.toString());
    }
    _content_end = content_end;
  }

  /**
   * Get the element's first/next child element of the specified type.
   * 
   * @param last The last child found by a search, or null to start
   * with the first child.
   * @param searcher The type of child to find.
   * @return The child element.
   */
  public Element getNextChild(Element last, ElementType searcher) {
    int offset;
    if (last == null) {
      // With no previous child, the search starts right after the start tag.
      offset = _start_tag_end;
    } else {
      // A previous child must lie inside this element's content, or continuing after it would
      // leave the element.
      if (! Coordinates1D.canRangeContainRange(
          _start_tag_end, contentLength(),
          last._start, last.length())) {
        throw new IllegalArgumentException("Last match is not a child");
      } else {
        // Searching resumes after the whole previous child, so same-type elements nested inside it
        // are not returned.
        offset = last._end;
      }
    }
    // Bounded by the start of the end tag, so the end tag is never taken as a child.
    return searcher.find(_content, offset, _content_end);
  }

  /**
   * Returns the region between the start and end tags.
   */
  public Region getContent() {
    // Excludes both tags; empty when the element has no content.
    return new Region(_content, _start_tag_end, _content_end);
  }

  /**
   * Return the length of the content between the tags.
   */
  final public int contentLength() {
    return _content_end - _start_tag_end;
  }

  /**
   * This element itself should already have been processed before children
   * are visited.
   * @param type The type of child to visit for each child.
   * @param visitor The visitor method to use.
   * @return null or the non null value the visitor method returned.
   */
  public final <R> R visitChildren(
      ElementType type, ElementVisitor<R> visitor) {
    Element child = null;
    // Stops at the first non-null visitor result, or when no further child is found.
    while (((child = getNextChild(child, type)) != null)) {
      R result = visitor.visit(child);
      if (result != null) return result;
    }
    return null;
  }
}
