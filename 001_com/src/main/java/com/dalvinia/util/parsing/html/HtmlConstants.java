package com.dalvinia.util.parsing.html;

public class HtmlConstants {

  public static final String AMPERSAND_ENTITY = "&amp;";

  public static final String COMMENT_START = "<!--";

  public static final String COMMENT_END = "-->";

  static final byte[] COMMENT_START_BYTES = COMMENT_START.getBytes();

  static final byte[] COMMENT_END_BYTES = COMMENT_END.getBytes();

  public static final char ENTITY_MARKER = '&';

  public static final char ENTITY_TERMINATOR = ';';

  public static final char ENTITY_NUMERIC_PREFIX = '#';

  public static final byte ENTITY_MARKER_RAW = '&';

  public static final byte ENTITY_TERMINATOR_RAW = ';';

  public static final byte ENTITY_NUMERIC_PREFIX_RAW = '#';

  /**
   *  Note that a start tag might be all sorts of variations on
   *  <input> but it has to start with <input, and might not
   *  have any such thing as a content and ending </input>. 
   */
  public static final byte MARKUP_START = '<';

  public static final byte MARKUP_END = '>';

  public static final String END_TAG_START = "</";

  static final byte[] END_TAG_START_BYTES = END_TAG_START.getBytes();

  public static final byte[] AMPERSAND_ENTITY_BYTES = AMPERSAND_ENTITY.getBytes();

  public static final byte[] OPTION_ATTRIBUTE_SELECTED = "selected".getBytes();

  public static final byte[] INPUT_ATTRIBUTE_TYPE = "type".getBytes();

  public static final byte[] INPUT_ATTRIBUTE_CHECKED = "checked".getBytes();

  public static final byte[] CONTROL_ATTRIBUTE_DISABLED = "disabled".getBytes();

  public static final byte[] SELECT_ATTRIBUTE_MULTIPLE = "multiple".getBytes();

  public static final byte[] ELEMENT_ATTRIBUTE_HTTP_EQUIV = "http-equiv".getBytes();

  public static final byte[] ELEMENT_ATTRIBUTE_VALUE_SET_COOKIE = "set-cookie".getBytes();

  public static final byte[] ELEMENT_ATTRIBUTE_CONTENT = "content".getBytes();

  public static final byte[] ELEMENT_ATTRIBUTE_NAME = "name".getBytes();

  public static final byte[] ELEMENT_ATTRIBUTE_VALUE = "value".getBytes();

  public static boolean isAttributeNameChar(byte c) {
    // Bytes of 0x80 and above cast to chars of 0xFF80 and above, so they are never name bytes.
    return isAttributeNameChar((char)c);
  }

  public static boolean isAttributeNameChar(char c) {
    // Accepts '-', '.', digits and ':' (the range '-' to ':' without '/'), ASCII letters and '_'.
    if (c < '-') return false;
    if (c <= ':') return c != '/';
    return (('a' <= c) && (c <= 'z')) ||
        (('A' <= c) && (c <= 'Z')) ||
        (c == '_');
  }
}
