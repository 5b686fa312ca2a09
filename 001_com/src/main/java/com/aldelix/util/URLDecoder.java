package com.aldelix.util;

import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Utility class for decoding URLs and form encoded data.
 *
 */
public final class URLDecoder implements Transform, ReadStreamableTransform, IVariableDecoder, Serializable
{
	public static String decode(String s) throws Exception
	{
    CharBuffer source = CharBuffer.wrap(s);
    CharSequence result = INSTANCE.toDecodedForm(source);
    // Escaped bytes are read as UTF-8, so "%C3%A9" yields one char on any platform. On failure
    // toDecodedForm hands back the source itself; decodeSequence then reports a malformed escape,
    // and escaped bytes that are not valid UTF-8 come back one char per byte.
    if (result == source && !isEncodingIndifferent(s))
      return decodeSequence(s).toString();
    return result.toString();
	}

	/**
	 * '+' becomes a space and '%' must be followed by two hex digits. An escape that is too short
	 * or not hex throws IllegalArgumentException.
	 */
	public static CharSequence decodeSequence(CharSequence s) throws IllegalArgumentException
	{
    int len = s.length();
    StringBuilder sb = new StringBuilder(len);

    for (int i = 0; i < len; i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '+':
          c = ' ';
          break;

        case '%':
          try
          {
            sb.append((char) Integer.parseInt(s.subSequence(i + 1, i + 3).toString(), 16));
            // This skips the two digits. The continue below keeps the '%' itself out of the
            // output.
            i += 2;
          }
          catch (IndexOutOfBoundsException ioobe)
          {
            throw new IllegalArgumentException("Incomplete entity", ioobe);
          }
          catch (NumberFormatException e)
          {
            throw new IllegalArgumentException(e);
          }
          continue;
      }

      sb.append(c);
    }

		return sb;
	}

	/**
	 * Decodes a url encoded byte array.  If the array does not need decoding, then the same array will
   * be returned.
	 * @param encoded the encoded array.
   * @return the decoded array, which might be the input array if the array does not contain any control
   * characters.
   * @throws TransformationException if control characters are present which are not recognized, such as
   * ones that have an unknown entity format.
	 */
	public static byte[] decode(byte[] encoded) throws TransformationException
	{
    ByteBuffer encoded_bb = ByteBuffer.wrap(encoded);
    ByteBuffer decoded_bb = INSTANCE.transform(encoded_bb);
    // transform returns the same buffer when nothing needed decoding, so the input array is
    // returned uncopied.
    if ( encoded_bb == decoded_bb )
      return encoded;

    return ByteBufferUtils.toByteArray(decoded_bb);
  }

  /**
   * Tests whether url encoding is not needed by this array.
   * @param encoded the array to consider
   * @return true if the array's content will not be changed by url decoding, false
   *        if the array may need to be url decoded.
   */
  public static boolean isEncodingIndifferent(byte[] encoded)
  {
    for ( int i = 0; i < encoded.length; i++ )
    {
			// Only '+' and '%' can change content under decoding.
			if ( encoded[i] == '+' || encoded[i] == '%' )
        return false;
    }
    return true;
  }

  /**
   * Tests whether url encoding is not needed by this sequence.
   * @param encoded the sequence to consider
   * @return true if the sequence contents will not be changed by url decoding, false
   *        if the sequence may need to be url decoded.
   */
  public static boolean isEncodingIndifferent(CharSequence encoded)
  {
    for ( int i = encoded.length() - 1; i >= 0; i-- )
    {
			char c = encoded.charAt(i);
			if ( c == '+' || c == '%' )
        return false;
    }
    return true;
  }

  public ByteBuffer transform(ByteBuffer source) throws TransformationException
  {
    // The output buffer is created only at the first byte that changes. Until then, plain bytes
    // are scanned but not copied.
    int start = source.position();
    ByteBuffer result = null;

    while ( source.hasRemaining() )
    {
      int copy_end = source.position();
      byte b = source.get();
			switch ( b )
			{
        case '+':
          b = ' ';
          break;

        case '%':
          try
          {
            // Both digit bytes are consumed. A missing digit throws here, and a non-hex digit
            // throws from digitToNibble.
            b = digitsToByte(source.get(), source.get());
          }
          catch ( BufferUnderflowException bue )
          {
            throw new TransformationException("Incomplete entity", bue);
          }
          break;

        default:
          if ( result == null )
            continue;
			}

      if ( result == null )
      {
        // decoding never grows the data, so the bytes already scanned plus
        // what is left is always enough room.
        //
        result = ByteBuffer.allocate(source.remaining() +
                                     (copy_end - start) + 1);
        ByteBuffer copy = source.duplicate();
        copy.position(start);
        copy.limit(copy_end);

        result.put(copy);
      }

      result.put(b);
    }

    if ( result == null )
    {
      // When nothing changed, the position is restored so the caller sees the whole input.
      source.position(start);
      result = source;
    }
    else
      result.flip();

    return result;
  }

  /**
   * Consumes one input byte, or three for an escape, and yields exactly one decoded byte.
   */
  public byte readOneByte(ByteBuffer source) throws TransformationException
  {
    byte b = source.get();
    switch ( b )
    {
      case '+':
        b = ' ';
        break;

      case '%':
        try
        {
          b = digitsToByte(source.get(), source.get());
        }
        catch ( BufferUnderflowException bue )
        {
          throw new TransformationException("Incomplete entity", bue);
        }
        break;
    }
    return b;
  }

  private static int digitToNibble(byte b) throws TransformationException
  {
    // Masking keeps high bytes non-negative, so every non-hex byte is rejected rather than
    // mismapped.
    int digit = Character.digit(b & 0xff, 16);
    if ( digit < 0 )
      throw new TransformationException(Character.toString((char)b));
    return digit;
  }

	private static byte digitsToByte(byte first, byte second) throws TransformationException
	{
    // Example: digits '4' and '1' give 0x41.
    return (byte)((digitToNibble(first) << 4) |
                  digitToNibble(second));
	}

  private static int digitToNibble(char c) throws TransformationException
  {
    int digit = Character.digit(c, 16);
    if ( digit < 0 )
      throw new TransformationException(Character.toString(c));
    return digit;
  }

	private static byte digitsToByte(char first, char second) throws TransformationException
	{
    return (byte)((digitToNibble(first) << 4) |
                  digitToNibble(second));
	}

  public ByteBuffer transform(ByteBuffer[] source) throws TransformationException
  {
    // When only one buffer holds data, it is decoded directly, which may return that buffer
    // itself.
    int singlesource = condenseToSingleBuffer(source);
    if ( singlesource >= 0 )
      return transform(source[singlesource]);

    // The decoded result is never larger than the combined input.
    //
    ByteBuffer result = ByteBuffer.allocate(BufferUtils.measureRemainingSize(source));
    // nibbles counts the hex digits still expected after '%', so an escape may span buffers. For
    // example, "%4" at the end of one buffer and "1" at the start of the next give 0x41.
    int nibbles = 0;
    byte held_digit = 0;

    for ( ByteBuffer buf : source )
    {
      while ( buf.hasRemaining() )
      {
        byte b = buf.get();
        switch ( nibbles )
        {
          case 0:
            switch ( b )
            {
              case '+':
                b = ' ';
                break;

              case '%':
                nibbles = 2;
                continue;
            }
            break;

          case 1:
            b = digitsToByte(held_digit, b);
            nibbles--;
            break;

          case 2:
            held_digit = b;
            nibbles--;
            continue;
        }
        result.put(b);
      }
    }

    // Input that ends after '%' or after one digit is rejected.
    if ( nibbles > 0 )
      throw new TransformationException("Incomplete entity");

    result.flip();
    return result;
  }

  private static int condenseToSingleBuffer(ByteBuffer[] buffers)
  {
    // Returns the index of the sole buffer with data, or -1 if two or more have data. If none has
    // data, it returns 0, or -1 for an empty array.
    int match = -1;
    for ( int index = buffers.length - 1; index >= 0; index-- )
    {
      if ( buffers[index].hasRemaining() )
      {
        if ( match >= 0 )
          return -1;

        match = index;
      }
    }
    if ( match < 0 && buffers.length > 0 )
      match = 0;
    return match;
  }

  public byte[] capture(byte[] content, int offset, int length)
  {
    try
    {
      ByteBuffer result = transform(ByteBuffer.wrap(content, offset, length));
      return ByteBufferUtils.toByteArray(result);
    }
    catch ( TransformationException te )
    {
      // If decoding fails, the raw bytes are returned as a copy.
      return ByteArrayUtils.copy(content, offset, length);
    }
  }

  /**
   * Escaped bytes are read as UTF-8 and plain chars are kept as they are. With nothing to decode,
   * the source itself is returned.
   */
  public CharSequence toDecodedForm(CharBuffer source)
  {
    // If the source cannot be decoded, it is returned unchanged from its
    // original position.
    //
    int start_pos = source.position();
    try
    {
      int next_copy_start = source.position();
      DecodeHelper helper = null;

      while ( source.hasRemaining() )
      {
        int copy_end = source.position();
        char c = source.get();
        byte b;
        switch ( c )
        {
          case '+':
            b = ' ';
            break;

          case '%':
            try
            {
              b = digitsToByte(source.get(), source.get());
            }
            catch ( BufferUnderflowException bue )
            {
              throw new TransformationException("Incomplete entity", bue);
            }
            break;

          default:
            continue;
        }

        if ( helper == null )
          helper = new DecodeHelper();
        // This copies the plain chars since the last escape, which first turns pending bytes into
        // chars so order is kept.
        helper.addChars(source, next_copy_start, copy_end);

        next_copy_start = source.position();
        helper.addByte(b);
      }

      // Positions the source after the last escape so the final addChars copies the remaining
      // tail.
      source.position(next_copy_start);
      if ( helper == null )
        return source;

      helper.addChars(source);
      return helper.finishResult();
    }
    catch ( TransformationException te )
    {
      // Any failure, including bytes that are not valid UTF-8, returns the source from its
      // starting position.
      source.position(start_pos);
      return source;
    }
  }

  private static class DecodeHelper
  {
    DecodeHelper()
    {
    }

    void addByte(byte b) throws TransformationException
    {
      makeRoomInBytes(1);
      _bytes.put(b);
    }

    void addChars(CharBuffer cb) throws TransformationException
    {
      // Pending bytes are decoded with flush true before plain chars are appended. An unfinished
      // UTF-8 sequence at this point is therefore an error.
      convertBytes(true);
      makeRoomInResult(cb.remaining());
      _result.put(cb);
    }

    void addChars(CharBuffer cb, int start, int limit) throws TransformationException
    {
      if ( start == limit )
        return;

      // Avoid resetting the original position by copying the source
      //
      cb = cb.asReadOnlyBuffer();
      cb.position(start);
      cb.limit(limit);

      addChars(cb);
    }

    CharBuffer finishResult() throws TransformationException
    {
      convertBytes(true);
      _result.flip();
      return _result;
    }

    private void convertBytes(boolean flush) throws TransformationException
    {
      try
      {
        _bytes.flip();
        while ( true )
        {
          makeRoomInResult(Math.max(1, Math.round(_decoder.averageCharsPerByte() *
                                                  _bytes.remaining())));
          CoderResult cr = _decoder.decode(_bytes, _result, flush);

          if ( cr.isError() )
            cr.throwException();
          if ( cr.isOverflow() )
            continue;

          // Without flush, bytes of an unfinished multi-byte char stay here for the next call.
          _bytes.compact();
          if ( flush )
          {
            while ( true )
            {
              cr = _decoder.flush(_result);
              if ( cr.isOverflow() )
                makeRoomInResult(1);
              else if ( cr.isError() )
                cr.throwException();
              else if ( cr.isUnderflow() )
                break;
            }
            // Reset lets the decoder start a new run after a flush.
            _decoder.reset();
          }
          break;
        }
      }
      catch ( CharacterCodingException cce )
      {
        throw new TransformationException(cce);
      }
    }

    private void makeRoomInBytes(int min_size) throws TransformationException
    {
      if ( _bytes.remaining() >= min_size )
        return;

      // Decoding pending bytes frees space first. The buffer grows only if a partial sequence
      // still fills it.
      convertBytes(false);
      if ( _bytes.remaining() >= min_size )
        return;

      _bytes.flip();
      // The buffer grows to at least double, or to the needed size if that is larger.
      ByteBuffer bigger = ByteBuffer.allocate(Math.max(_bytes.remaining() + min_size,
                                                       _bytes.capacity() * 2));
      bigger.put(_bytes);
      _bytes = bigger;
    }

    private void makeRoomInResult(int min_size)
    {
      if ( _result == null )
      {
        // The buffer is created on first use with at least 16 chars.
        _result = CharBuffer.allocate(Math.max(min_size, 16));
        return;
      }

      if ( _result.remaining() >= min_size )
        return;

      _result.flip();
      CharBuffer bigger = CharBuffer.allocate(Math.max(_result.remaining() + min_size,
                                                       _result.capacity() * 2));

      bigger.put(_result);
      _result = bigger;
    }

    private ByteBuffer _bytes = ByteBuffer.allocate(8);
    private final CharsetDecoder _decoder = Charset.forName("UTF-8").
      newDecoder().
      onMalformedInput(CodingErrorAction.REPORT).
      onUnmappableCharacter(CodingErrorAction.REPORT);
    private CharBuffer _result;
  }

  public String getName()
  {
    return TextFactory.getText("URLDecoder.name");
  }

  /**
   * @return the name returned by getName
   * @see URLDecoder#getName()
   */
  public String toString()
  {
    return getName();
  }

  private Object readResolve() throws ObjectStreamException
  {
    // Deserialization yields the shared instance, so only one exists per JVM.
    return INSTANCE;
  }

  /**
   * Singleton reference to the URLDecoder transform.  This class is stateless so there is no practical
   * need to create more than one instance
   */
	public static final URLDecoder INSTANCE = new URLDecoder();

	private static final long serialVersionUID = 2407582476491113439L;
}
