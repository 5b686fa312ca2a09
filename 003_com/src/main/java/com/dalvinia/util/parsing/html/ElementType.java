package com.dalvinia.util.parsing.html;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HttpConstants;

/**
 * <p>Searcher for HTML elements that follow the SGML syntax rules allowed by HTML.
 * Supports HTML comments (which can hide '<' or '>' characters).</p>
 */
public class ElementType
  {
  /** Searchers for common HTML elements. */
  public static final ElementType INPUT = new ElementType("input");
  /**
   * ElementType keeps only final fields set in the constructor, so one shared instance serves
   * every search.
   */
  public static final ElementType META = new ElementType("meta");
  public static final ContentElementType FORM =
    new ContentElementType("form");
  public static final ContentElementType HEAD =
    new ContentElementType("head");
  public static final ContentElementType SELECT =
    new ContentElementType("select");
  public static final ContentElementType OPTION =
    new ContentElementType("option");

  /** The name of the searched-for element. */
  protected final String _name;

  /** The bytes of {@link #_name}. */
  protected final byte[] _name_bytes;

  /**
   * Constructor
   *
   * @param name The name of the element for which to search
   */
  public ElementType(String name)
    {
    // The name is trimmed and must not be blank. Matches compare its bytes ignoring case.
    _name = name.trim();
    _name_bytes = _name.getBytes();
    if(_name_bytes.length==0)
      throw new IllegalArgumentException("Name may not be blank");
    }

  /**
   * Find the first element of this type in the specified binary data
   * or return <code>null</code> if there is none.
   * @param content
   * @return
   */
  public Element find(String content)
    {
    // Encodes with the platform default charset, so the indexes of the returned element are byte
    // offsets.
    final byte[] bytes=content.getBytes();
    return find(bytes, 0, bytes.length);
    }

  /**
   * Find the first element of this type outside of HTML comments in the
   * specified range or return <code>null</code> if there is none.
   *
   * @param content binary data
   * @param start index of the first element not yet searched
   * @param end index of the first element, after the end, not belonging to the search space
   * @return
   */
  public Element find(byte[] content, int start, int end)
    {
    int comment_start;
    comment_search: while(true)
      {
      // Each pass searches the stretch before the next comment, then skips the comment. A tag
      // found there may still end past comment_start, because its '>' is looked for up to end.
      comment_start = ByteArrayUtils.findSubarray(
        content, start, end-start, HtmlConstants.COMMENT_START_BYTES);
      if(comment_start<0)
        break comment_search;

      Element e = findStartTagInRegion(content, start, comment_start, end);
      if(e!=null)
        return e;
      start = comment_start+HtmlConstants.COMMENT_START_BYTES.length;
      int comment_end = ByteArrayUtils.findSubarray(
        content, start, end-start, HtmlConstants.COMMENT_END_BYTES);
      // An unterminated comment hides everything after it, so nothing is found.
      if(comment_end<0)
        return null;
      start = comment_end+HtmlConstants.COMMENT_END_BYTES.length;
      }
    // With no further comment, the last stretch runs to end.
    return findStartTagInRegion(content, start, end, end);
    }

  /**
   * Works within a single region.
   *
   * @param start
   */
  private Element findStartTagInRegion(byte[] content, int start, int non_comment_region_end, int region_end)
    {
    // used to find the start of the next match
    int name_match;
    // Stepped back because the loop increments first. Each retry resumes one byte after the last
    // '<'.
    start--;
    region_search: do
      {
      start++;
      // find the start of the next tag whose name may match the name of this tag
      start = ByteArrayUtils.findChar(
        (byte)'<', content, start,
        non_comment_region_end-start-_name_bytes.length);
      // A '<' is only looked for where the name still fits before non_comment_region_end.
      if(start<0)
        break region_search;

      // found a new tag at "start", set name_match to point to the char after the name
      name_match = isNameMatch(content, start+1, non_comment_region_end);

      // if we are not done with this non-comment region and the name doesn't match, keep looking
      if(name_match<0)
        continue region_search;

      // The '>' is searched up to region_end, not non_comment_region_end. If there is none, null
      // is returned at once, without trying later tags.
      int start_tag_end = ByteArrayUtils.findChar(
        (byte)'>', content, name_match,
        region_end-name_match);
      if(start_tag_end<0) return null;
      int searcher=start_tag_end;
      // Steps back over whitespace before '>', so '<input />' and '<input/>' are both empty
      // element tags.
      do searcher--; while(HttpConstants.isWhitespace(content[searcher]));
      if(content[searcher]=='/')
        // XHTML empty element
        return new Element(content, start, start_tag_end+1);
      else
        return createElementFromStartTag(
          content, start, start_tag_end+1,
          non_comment_region_end, region_end);
      }
    while(true);

    return null;
    }

  /**
   * Tests whether the region in content at name_start is the name of this element.
   *
   * @param content binary data
   * @param name_start_limit the maximum index that name search can reach in the backing array
   * @return -1 if content[name_start...] is not the name of this element, otherwise the index of the next character after the name.
   */
  protected final int isNameMatch(byte[] content, int name_start, int name_start_limit)
    {
    // Leaves room for the name plus the one byte after it that gets checked. With limit 20 and
    // 'form', the name may start at 15 at the latest.
    name_start_limit=name_start_limit-(_name_bytes.length+1);
    while(name_start<=name_start_limit)
      {
      // Whitespace after '<' is skipped, so '< form>' matches.
      if(HttpConstants.isWhitespace(content[name_start]))
        {
        name_start++;
        continue;
        }
      int name_end=name_start+_name_bytes.length;
      // The next byte must not be a name character, so 'formx' does not match 'form'.
      if(ByteArrayUtils.startsWithIgnoreCase(content, name_start, _name_bytes) &&
        !HtmlConstants.isAttributeNameChar(content[name_end]))
        return name_end;
      // Only the first non-whitespace position is tried.
      break;
      }
    return -1;
    }

  /**
   * Return a new {@link Element} from the content of the specified arguments.
   *
   * @param content binary data
   * @param start index of the '<' character that is the beginning of the start tag of the result element.
   * @param start_tag_end index after the '>' character that is the beginning of the content of the element.
   * @param non_comment_region_end index after the last character of the region of the binary data before the next HTML comment start tag or <code>region_end</code> if there is no following comment.
   * @param region_end the first character not belonging to the search range (and thus the end of the result element
   */
  protected Element createElementFromStartTag(
    final byte[] content,
    final int start, final int start_tag_end,
    final int non_comment_region_end, final int region_end)
    { return new Element(content, start, start_tag_end); }

  public String toString()
    { return _name; }
  }
