/*
 * Finds the closing tag for an element whose start tag was already found, searching only outside
 * HTML comments. content_end marks the end of the current comment-free stretch; when that stretch
 * holds no match, the search jumps past the comment and continues to the next comment start or the
 * range end.
 */
package com.dalvinia.util.parsing.html;

import com.aldelix.util.ByteArrayUtils;

/**
 * <p>Subclass of {@link ElementType} for elements that contain
 * arbitrary child elements.</p>
 */
public class ContentElementType extends ElementType
  {
  public ContentElementType(String name)
    {super(name);}

  protected Element createElementFromStartTag(
    final byte[] content,
    final int start,
    final int start_tag_end,
    int content_end,
    final int end)
    {
    // Starts one before start_tag_end because the loop head increments first; retries then resume
    // one past a non-matching end tag.
    int end_tag_start=start_tag_end-1;
    comment_loop: while(true)
      {
      end_tag_start++;
      end_tag_start = ByteArrayUtils.findSubarray(
        content, end_tag_start,
        content_end-end_tag_start,
        HtmlConstants.END_TAG_START_BYTES);
      if(end_tag_start<0)
        {
        // content_end below end means a comment starts at content_end.
        if(content_end<end)
          {
          // skip the comment that ends the current region and continue in the next one
          int comment_end=ByteArrayUtils.findSubarray(
            content,
            content_end+HtmlConstants.COMMENT_START_BYTES.length,
            end-(content_end+HtmlConstants.COMMENT_START_BYTES.length),
            HtmlConstants.COMMENT_END_BYTES);
          if(comment_end<0) return null;
          end_tag_start=comment_end+HtmlConstants.COMMENT_END_BYTES.length;
          content_end=ByteArrayUtils.findSubarray(
            content,
            end_tag_start,
            end-end_tag_start,
            HtmlConstants.COMMENT_START_BYTES);
          // With no further comment, this last stretch runs to the range end.
          if(content_end<0) content_end=end;
          // Offsets the increment at the loop head.
          end_tag_start--;
          continue comment_loop;
          }
        else return null;
        }
      int tag_name_start=isNameMatch(
        content,
        end_tag_start+HtmlConstants.END_TAG_START_BYTES.length, content_end);
      if(tag_name_start>=0)
        {
        // The closing '>' may lie past content_end, up to end.
        int end_tag_end=ByteArrayUtils.findChar((byte)'>', content, tag_name_start, end-tag_name_start);
        if(end_tag_end<0) return null;
        return new ContentElement(content, start, start_tag_end, end_tag_start, end_tag_end+1);
        }
      }
    }
  }
