/*
 * Wraps a message's full content as one comparable stream element. Its type is the file extension
 * suggested for the message, or "???" when no extension is suggested. Content equality is a buffer
 * comparison of the full content, with missing content treated as empty.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.plugin.wpicore.resource.HttpMessageStorage;
import com.dalvinia.util.ByteArrayBuffer;

import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.swt.graphics.Image;

/**
 * Content element that displays binary content.
 */
public class MessageContentElement extends HttpMessageStorage implements IEncodedStreamContentAccessor, ITypedElement, IMessageElement
{
  /**
   * Creates a compare input with the URL and message.
   *
   * @param url
   *         of the message
   * @param msg
   *         to display
   */
  public MessageContentElement(HttpUrl url, BaseMessage msg)
  {
    super(url, msg);
    String ext = suggestNameExtension(msg);
    if (ext == null) ext = "???";
    _type = ext;
  }

  public String getType()
  {
    return _type;
  }

  /**
   * @see org.eclipse.compare.ITypedElement#getImage()
   */
  public Image getImage()
  {
    return null;
  }

  private ByteArrayBuffer getContentAsBuffer()
  {
    ByteArrayBuffer bab = getFullContent();
    // Null content becomes an empty buffer, so a message with no content equals one with empty
    // content.
    if (bab == null) bab = new ByteArrayBuffer(ByteArrayUtils.EMPTY_DATA);
    return bab;
  }

  public boolean hasEqualContent(IMessageElement that)
  {
    // Header elements and other non-content elements never match. FieldMapElement is a subclass,
    // so two field-map elements are also compared here on their full content.
    if (!(that instanceof MessageContentElement)) return false;
    return getContentAsBuffer().equals(((MessageContentElement) that).getContentAsBuffer());
  }

  private final String _type;
}
