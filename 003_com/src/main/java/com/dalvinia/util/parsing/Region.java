package com.dalvinia.util.parsing;

import com.aldelix.util.ByteArrayUtils;

/**
 * Represents a region in a byte array.
 */
public class Region
  {
  /** binary data */
  public final byte[] _content;

  /** index of first char in the region */
  public final int _start;

  /** index of the char after the end */
  public final int _end;

  /**
   * Constructor
   *
   * @param content binary data
   * @param start index of the first element of this region
   * @param end index of the first element not belonging to this region
   */
  public Region(
    final byte[] content,
    final int start,
    final int end
    )
    {
    // The checks run in this order so content is known to be non-null before content.length is
    // read. The invariant is 0 <= start <= end <= content.length, and start == end gives an empty
    // region.
    if(content==null) throw new NullPointerException("content");
    _content = content;
    if(start<0) throw new IllegalArgumentException("start: "+start);
    _start = start;
    if(start>end || end>content.length) throw new IllegalArgumentException(
      "Invalid end: "+start+"<="+end+"<="+content.length);
    _end = end;
    }

  /**
   * Convenience constructor that turns a string into a Region.
   *
   * @param content
   */
  public Region(final String content)
    {
    // Encodes with the platform default charset, so length() counts bytes, not characters. A
    // character that encodes to two bytes makes length() exceed content.length().
    _content = content.getBytes();
    _start = 0;
    _end = _content.length;
    }

  /**
   * Return the byte at the specified index.
   *
   * @param index within the contents of this region. Must be between
   * <code>0</code> and <code>length()</code>. Note: in most cases,
   * {@link #getByteAtAbsoluteIndex(int)} is found more useful.
   *
   * @return the byte
   */
  public final byte getByteAtRelativeIndex(int index)
    {
    if(index<0 || index>=length()) throw new IndexOutOfBoundsException(
      Integer.toString(index));
    // The index is relative to _start: with _start 4, index 1 reads _content[5].
    return _content[index+_start];
    }

  /**
   * Return the byte at the specified index.
   *
   * @param index within the backing array. Must be between
   * <code>_start</code> and <code>_end</code>.
   *
   * @return the byte
   */
  protected final byte getByteAtAbsoluteIndex(int index)
    {
    if(index<_start || index>=_end) throw new IndexOutOfBoundsException(
      Integer.toString(index));
    return _content[index];
    }

  /**
   * Returns the number of bytes in this region.
   *
   * @return the difference between end and start
   */
  public final int length()
    { return _end-_start; }

  /**
   * Return this region as {@link String}.
   *
   * @return a new String object converted from this region.
   */
  public String toString()
    { return new String(_content, _start, length()); }

  /**
   * Be aware that this is not cached.
   *
   * @param b
   * @return ContentEquals
   */
  public boolean contentEqualsIgnoreCase( final byte[] b )
    {
    return ByteArrayUtils.equalsSubarrayIgnoreCase(
      _content, _start, length(), b );
    }
  }
