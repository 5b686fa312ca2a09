package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.repository.RepositoryItemReference;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;

/**
 *  The main purpose of this class is to isolate the body related methods and
 *  data from the rest of the message.
 */
public class MessageBody implements Serializable, Cloneable
  {
  public MessageBody( byte[] buffer )
    {
    setBytes( buffer );
    }

  public MessageBody( byte[] buffer, int length )
    {
    setBytes( buffer, length );
    }

  public void clear()
    {
    // The data reference is kept and only the length goes to 0, so peekBytes() can still return
    // the old array.
    _length = 0;
    dataUpdated();
    }

  /**
    Return the bytes that make up this message. This method is used to quickly
    iterate over the entire body and does not do any additional processing
    on the body.

    @returns A byte array that references the bytes for this body.
  */
  public byte[] peekBytes() { return getData(); }

  public int getLength()
    {
    return _length;
    }

  public void setBytes( byte[] data )
    {
    // The reference is replaced before dataUpdated() drops the caches that were derived from the
    // old bytes.
    _data_reference = new RepositoryItemReference<byte[]>(data);
    // A null array counts as an empty body.
    if ( data == null )
      _length = 0;
    else
      _length = data.length;
    dataUpdated();
    }

  public void setBytes( byte[] data, int length )
    {
    _data_reference = new RepositoryItemReference<byte[]>(data);
    // length may be shorter than data. Only the first length bytes count as the body in clone()
    // and toString().
    _length = length;
    dataUpdated();
    }

  @Override
  public Object clone()
    {
    byte[] datacopy = null;
    // Only the first _length bytes are copied, so the clone's array holds the body and nothing
    // beyond it.
    if ( getData() != null )
      datacopy = ByteArrayUtils.copy(getData(), _length);
    MessageBody message = new MessageBody( datacopy, _length );
    // This is set after construction because setSavedContent() clears the bytes. The saved content
    // gets its own copy, so the two bodies share no buffer.
    if ( _saved_content != null )
      message.setSavedContent( new ByteArrayBuffer( _saved_content.getByteArrayCopy() ) );
    return message;
    }

  /**
    Method for package-internal access to the saved content cache.
  */
  void setSavedContent( ByteArrayBuffer content )
    {
    // This must run first because its dataUpdated() clears _saved_content; assigning afterwards
    // keeps the new value. The content then lives only in the saved buffer.
    setBytes( null, 0 );
    _saved_content = content;
    _content_cache = content;
    }

  /**
    Use this method to get a reference to the text content cache. The text
    content cache contains the byte array body of this MessageBody as a
    String object. This is the same as accessing the peekBytes(), converting
    those bytes into a String and caching the String but the caching is
    done in this class.

    @returns A reference to the text content of this body or null if a
    text content cache has not been created.
  */
  public String peekTextContent()
    {
    String text = null;
    if ( _text_content_cache != null )
      {
      text = _text_content_cache.get();
      // The collector may drop a softly held string when memory is short, so callers must be ready
      // to rebuild it on null.
      if ( text == null )
        {
        // The softref's referrent has been cleared so we should clear
        // the softref and return null.
        _text_content_cache = null;
        }
      }
    return text;
    }

  /**
    Use this method to set a reference to the text content cache for
    this body. The String passed in should contain a text version of
    the byte array contents of this body. If you pass null to this
    method the text content cache will be cleared.

    @param text A String that contains a text representation of the byte
      contents of this body.
  */
  public void setTextContent( String text )
    {
    if ( text == null )
      {
      _text_content_cache = null;
      }
    else
      {
      // Held softly so the text copy can be reclaimed when memory is short.
      _text_content_cache = new SoftReference<String>(text);
      }
    }

  /**
    Use this method to get a reference to the field map content cache.
    This method will return null if the field map content cache has
    not been created.

    @returns A BodyFieldMap object that describes this body as a sequence
      of named fields.
  */
  public BodyFieldMap peekFieldMap()
    {
    BodyFieldMap map = null;
    if ( _field_map_cache != null )
      {
      map = _field_map_cache.get();
      if ( map == null )
        {
        // Attempted collection of the soft reference. Clear the soft
        // ref and return null.
        _field_map_cache = null;
        }
      }
    return map;
    }

  /**
    Use this method to set the value of the field map content cache.
    This method can be used to remove the field map content cache
    by passing a null value.

    @param map A BodyFieldMap object that describes this body.
  */
  public void setFieldMap( BodyFieldMap map )
    {
    if ( map == null )
      {
      _field_map_cache = null;
      }
    else
      {
      _field_map_cache = new SoftReference<BodyFieldMap>(map);
      }
    }

  /**
    Method for package-internal access to the content cache.
  */
  ByteArrayBuffer getContent()
    {
    Object cached = _content_cache;
    // The object that _content_cache holds will either be
    // null, a ByteArrayBuffer or a SoftReference to a
    // ByteArrayBuffer
    if ( cached instanceof Reference )
      {
      // setContentCache() checked that the referent was a ByteArrayBuffer when it was stored.
      cached = ((Reference)cached).get();
      if ( cached == null )
        {
        // this means the reference was garbage collected.  We should set
        // _content_cache to null
        _content_cache = null;
        }
      }
    return (ByteArrayBuffer)cached;
    }

  void setContentCache( Object content )
    {
    Object core_content = content;
    if ( core_content instanceof Reference )
      {
      // A Reference is unwrapped only to check its referent's type; the reference itself is what
      // gets stored. A reference that is already cleared passes the check.
      core_content = ((Reference)core_content).get();
      }
    if ( core_content != null && !(core_content instanceof ByteArrayBuffer) )
      {
      throw new IllegalArgumentException("Attempted to set content cache with type " + core_content.getClass());
      }
    _content_cache = content;
    }

  /**
   *  The default String conversion uses the UTF-8 charset.
   */
  @Override
  public String toString()
    {
    // Decodes only the first _length bytes. No bytes, as after setSavedContent(), give "".
    byte[] data = getData();
    return data == null ? "" : new String( data, 0, _length, StandardCharsets.UTF_8 );
    }

  /**
   * Call this after any change to the body bytes, including in-place edits through peekBytes(), or
   * the cached forms go stale.
   */
  public void dataUpdated()
    {
    _content_cache = null;
    _saved_content = null;
    _text_content_cache = null;
    _field_map_cache = null;
    }

  /**
   * The caches are transient, so after reading, the content cache is rebuilt from _saved_content,
   * which is serialized.
   */
  private void readObject( ObjectInputStream stream )
    throws IOException, ClassNotFoundException
    {
    // Call the default read method first.
    stream.defaultReadObject();
    //  Now fixup our fields
    _content_cache = _saved_content;
    // A stream that still carries the old _data field is moved into _data_reference so getData()
    // finds it.
    if ( _data_reference == null && _data != null )
      {
      _data_reference = new RepositoryItemReference<byte[]>(_data);
      _data = null;
      }
    }

  //  ---------- PRIVATE METHODS

  private byte[] getData()
    {
    // setBytes() always installs a reference, even around a null array.
    if ( _data_reference == null )
      return null;
    else
      return _data_reference.getItem();
    }

  //  ---------- PRIVATE VARIABLES

  /**
   *  Former holder of the main body of the message.  The body is now kept in
   *  _data_reference; when a serialized body still carries _data, readObject()
   *  moves it into _data_reference.
   */
  @Deprecated
  protected byte[] _data = null;
  protected RepositoryItemReference<byte[]> _data_reference = new RepositoryItemReference<byte[]>(null);
  /**
   * Every constructor replaces this -1 through setBytes().
   */
  protected int _length = -1;

  /**
   *  _saved_content holds a reference to objects that have kept an in-memory
   *  representation of the message bytes.
   *  Every type of object held by _saved_content should exist in memory and
   *  so should not be treated with a soft reference.
   */
  private ByteArrayBuffer _saved_content = null;

  /**
   *  The _content_cache variable can contain either;
   *  (1) null, inicating no cached soft reference.
   *  (2) a SoftReference to object.  Note that the object referenced can
   *      either be a ByteArrayBuffer or _saved_content (if that object
   *      implements Reference).
   *  (3) An object that implements Reference.  This is analogous to (2) in
   *      what the reference may point to.
   *  (4) A ByteArrayBuffer
   *  (5) A reference to _saved_content where the type of _saved_content is
   *      ByteArrayBuffer. (restriction of the API)
   */
  private transient Object _content_cache = null;

  /**
    This variable holds the same content as _content_cache but in a
    converted form.  It only holds text data.
  */
  private transient Reference<String> _text_content_cache = null;

  /**
    This variable holds the same content as _content_cache but in a
    converted form. It only holds field map data.
  */
  private transient Reference<BodyFieldMap> _field_map_cache = null;

  private static final long serialVersionUID = -4981693506873482594L;

  }
