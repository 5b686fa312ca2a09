package com.dalvinia.util.parsing;

import com.aldelix.util.ByteArrayUtils;

import java.nio.ByteBuffer;

/**
 * Represents a region of an array of bytes.
 */
public class Region {
  /**
   * Return the byte array of the containing document.
   */
  final public byte[] _content;
  /**
   * Inclusive start and exclusive end in _content; the constructor keeps 0 <= _start <= _end <=
   * _content.length.
   */
  final public int _start;
  final public int _end;

  /**
   * @param document The document containing the element.
   * @param start The zero-based index of the element's start in the document.
   * @param end The zero-based index of the element's end in the document.
   */
  public Region(byte[] document, int start, int end) {
    if (document == null) {
      throw new NullPointerException("content");
    } else {
      _content = document;
    }
    if (start < 0) {
      throw new IllegalArgumentException("start: " + start);
    } else {
      _start = start;
    }
    // Equal start and end is allowed and gives an empty region.
    if (start <= end && end <= document.length) {
      _end = end;
    } else {
      throw new IllegalArgumentException("Invalid end: " + start + "<=" + end + "<=" + document.length);
    }
  }

  public Region(String content) {
    // Encodes with the platform default charset, so offsets count bytes, not chars.
    _content = content.getBytes();
    _start = 0;
    _end = _content.length;
  }

  /**
   * Extract a single byte.
   * @param index The zero-based index of the character relative to 
   * the element.
   */
  final public byte getByteAtRelativeIndex(int index) {
    if ((0 > index) || (index >= length())) {
      throw new IndexOutOfBoundsException(Integer.toString(index));
    } else {
      return _content[index + _start];
    }
  }

  /**
   * Extract a single byte.
   * @param index The zero-based index of the character relative to 
   * the document.
   */
  final protected byte getByteAtAbsoluteIndex(int index) {
    if ((_start > index) || (index >= _end)) {
      throw new IndexOutOfBoundsException(Integer.toString(index));
    } else {
      return _content[index];
    }
  }

  /**
   * Return the range's length
   */
  final public int length() {
    // Example: start 4 and end 10 give 6; never negative because the constructor requires start <=
    // end.
    return _end - _start;
  }

  public String toString() {
    // Decodes with the platform default charset, the same one the String constructor encodes with.
    return new String(_content, _start, this.length());
  }

  /**
   * Does this region's containing document contain a range identical
   * to the supplied byte array or, if the supplied array has mixed case,
   * the same characters but differing case.
   * 
   * @param match The byte array.  It may not be modified.
   * @return True, iff the range is identical except for case.
   */
  final public boolean contentEqualsIgnoreCase(byte[] match) {
    return ByteArrayUtils.equalsSubarrayIgnoreCase(_content, _start, this.length(), match);
  }

  /**
   * Does this region's range equal the supplied byte array?
   * 
   * @param match The byte array.  It may not be modified.
   * @return True, iff the range is identical.
   */
  final public boolean contentEquals(byte[] match) {
    return ByteArrayUtils.equalsSubarray(_content, _start, this.length(), match);
  }

  /**
   * Create an NIO byte buffer.
   */
  final public ByteBuffer openByteBuffer() {
    // The buffer shares the document array: position is _start, limit is _end, and writes change
    // the document.
    return ByteBuffer.wrap(_content, _start, this.length());
  }
}
