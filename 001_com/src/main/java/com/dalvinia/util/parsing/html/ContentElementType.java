package com.dalvinia.util.parsing.html;

import static com.dalvinia.util.parsing.html.HtmlConstants.COMMENT_END_BYTES;
import static com.dalvinia.util.parsing.html.HtmlConstants.COMMENT_START_BYTES;
import static com.dalvinia.util.parsing.html.HtmlConstants.END_TAG_START_BYTES;
import static com.dalvinia.util.parsing.html.HtmlConstants.MARKUP_END;

import com.aldelix.util.ByteArrayUtils;

/**
 * Type of HTML element that has content and an end tag.
 */
public class ContentElementType extends ElementType {

  protected ContentElementType(String name) {
    super(name);
  }

  @Override
  protected Element createElementFromStartTag(
        byte[] content, int start_tag_start, int start_tag_end,
        int comment_start, int parent_end) {
    // Embedded comments are skipped while looking for the end tag.

    int content_end = start_tag_end - 1;
    while (true) {
      ++content_end;
      // Only the stretch before the next comment is searched, so "</" inside a comment is never an
      // end tag.
      content_end = ByteArrayUtils.findSubarray(
          content, content_end, comment_start - content_end,
          END_TAG_START_BYTES);
      if (content_end < 0) {
        // No end tag before the comment: skip past the comment and
        // keep searching up to the next one.
        if (comment_start < parent_end) {
          // Skips past the comment opening and then finds its close; an unclosed comment means no
          // element.
          comment_start += COMMENT_START_BYTES.length;
          content_end = ByteArrayUtils.findSubarray(
              content, comment_start, parent_end - comment_start,
              COMMENT_END_BYTES);
          if (content_end < 0) return null;
          content_end += COMMENT_END_BYTES.length;
          comment_start = ByteArrayUtils.findSubarray(
              content, content_end, parent_end - content_end,
              COMMENT_START_BYTES);
          // With no further comment, the rest of the parent becomes the searchable stretch.
          if (comment_start < 0) comment_start = parent_end;
          // Offsets the increment at the top of the loop, so the search resumes right after the
          // comment close.
          --content_end;
        } else {
          return null;
        }
      } else {
        int end_tag_end;
        // An end tag with another name does not stop the search; the loop goes on from the next
        // byte.
        if (((end_tag_end = isNameMatch(
            content, content_end + END_TAG_START_BYTES.length,
            comment_start)) >= 0)) {
          end_tag_end = ByteArrayUtils.findChar(
              MARKUP_END, content, end_tag_end, parent_end - end_tag_end);
          if (end_tag_end < 0) return null;
          // The first end tag with this name is taken, with no counting of nested elements of the
          // same name.
          return new ContentElement(content, start_tag_start, start_tag_end, content_end, end_tag_end + 1);
        }
      }
    }
  }
}
