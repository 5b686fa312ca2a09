/*
 * Represents a message's start line and header block as one text element for comparison. The
 * constructor reads the start line and header set from the message once. getContents streams the
 * start-line bytes followed by the header bytes, and hasEqualContent checks those same two byte
 * ranges one after the other.
 */
package com.dalvinia.plugin.wpicore.compare.diff;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.StartLine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.graphics.Image;

public class MessageHeaderElement implements ITypedElement, IStreamContentAccessor, IMessageElement
{

  public MessageHeaderElement(String name, HttpMessage msg)
  {
    this._name = name;
    // Both parts are read here; getContents and hasEqualContent use these fields and do not go
    // back to the message.
    this._starter = msg.getStartLine();
    this._headers = msg.getHeaders();
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.ITypedElement#getImage()
   */
  public Image getImage()
  {
    return null;
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.ITypedElement#getName()
   */
  public String getName()
  {
    return this._name;
  }

  /**
   * <p>
   * {@inheritDoc}
   * </p>
   *
   * @see org.eclipse.compare.ITypedElement#getType()
   */
  public String getType()
  {
    return "txt";
  }

  public boolean hasEqualContent(IMessageElement that)
  {
    if (!(that instanceof MessageHeaderElement)) return false;
    final MessageHeaderElement mhe = (MessageHeaderElement) that;
    // Start lines and header blocks are compared as separate ranges, and both must match. For
    // example, identical headers with a different status line give false. Only the first
    // getLength() bytes of each peekBytes array are compared.
    return ByteArrayUtils.equals(this._starter.peekBytes(), 0, this._starter.getLength(), //
        mhe._starter.peekBytes(), 0, mhe._starter.getLength()) && //
        ByteArrayUtils.equals(this._headers.peekBytes(), 0, this._headers.getLength(), //
            mhe._headers.peekBytes(), 0, mhe._headers.getLength());
  }

  /**
   * @see org.eclipse.compare.IStreamContentAccessor#getContents()
   */
  public InputStream getContents() throws CoreException
  {
    // Joins the start line and headers in the same order that hasEqualContent checks them.
    return new SequenceInputStream(//
        new ByteArrayInputStream(this._starter.peekBytes(), 0, this._starter.getLength()), //
        new ByteArrayInputStream(this._headers.peekBytes(), 0, this._headers.getLength()));
  }

  private final String _name;
  private final StartLine _starter;
  private final HeaderSet _headers;
}
