package com.dalvinia.util.parsing.html;

import com.dalvinia.util.Coordinates1D;
import com.dalvinia.util.parsing.Region;

/**
 * <p>Data Container class for {@link com.dalvinia.util.parsing.html.ElementType}.</p>
 */
public class ContentElement extends Element
  {
  /** Index of the '<' character that is the beginning of the end tag of this element. */
  protected final int _content_end;

  /**
   * @param content
   * @param start
   * @param start_tag_end
   * @param content_end
   * @param end
   */
  public ContentElement(final byte[] content, final int start, final int start_tag_end, final int content_end, final int end)
    {
    super(content, start, start_tag_end, end);
    if(content_end<start_tag_end) throw new IllegalArgumentException("Required: "+start_tag_end+" <= "+content_end);
    // super has already fixed the bounds, so a content_end at or past end throws here instead of
    // being read.
    if(getByteAtAbsoluteIndex(content_end)!='<') throw new IllegalArgumentException(toString());
    _content_end = content_end;
    }

  public Element getNextChild(Element last_child, ElementType element_type)
    {
    int start;
    if(last_child!=null)
      {
      // last_child must lie inside the content range. The next search starts at its end, so
      // children come back in order and never overlap.
      if(!Coordinates1D.canRangeContainRange(
        _start_tag_end, contentLength(),
        last_child._start, last_child.length()))
        throw new IllegalArgumentException("Last match is not a child");
      start = last_child._end;
      }
    else start = _start_tag_end;
    // The search stops at _content_end and never enters the end tag.
    return element_type.find(_content, start, _content_end);
    }

  /**
   * For '<b>xy</b>' the content region covers 'xy'.
   */
  public Region getContent()
    { return new Region(_content, _start_tag_end, _content_end); }

  public final int contentLength()
    { return _content_end-_start_tag_end; }
  }
