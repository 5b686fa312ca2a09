package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Representing a "slice" of the full value of a ConstantDataSource.
 *
 * The presented value will always start at the parent's position,
 * and have at most the extent of this source.
 */
public
class PartitionedConstantDataSource
extends PartitionedDataSource
implements ConstantDataSource
{
  public
  PartitionedConstantDataSource(DataSourceInitializer params, ConstantDataSource parent_source, int offset, int length)
  {
    super(params, parent_source, offset, length);
  }

  @Override
  public
  ByteBuffer getValue()
  {
    // Offsets are relative to the parent's position. Example: parent position 10, offset 4, length
    // 3 presents bytes 10+4=14 through 16. Limit and position are set on the buffer the parent
    // returns.
    ByteBuffer res = ((ConstantDataSource) _parent_source).getValue();
    int start = res.position() + _offset;
    res.limit(start + _length);
    res.position(start);
    return res;
  }

  @Override
  public ConstantDataSource getSourceAt(int start, int length)
  {
      return (ConstantDataSource) super.getSourceAt(start, length);
  }

  @Override
  public
  String toString()
  {
    ByteBuffer bb = getValue();
    CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
                              .onMalformedInput   (CodingErrorAction.REPLACE)
                              .onUnmappableCharacter(CodingErrorAction.REPLACE);
    // Room for the label, a space and the estimated decoded text, plus 50 chars of slack. Text
    // that still does not fit ends in an ellipsis.
    CharBuffer cb = CharBuffer.allocate(Math.round(decoder.averageCharsPerByte() * bb.remaining()) + 50);
    cb.put(TextFactory.getText("Value"));
    cb.put(' ');
    CoderResult cres = decoder.decode(bb, cb, true);
    if (cres.isUnderflow())
    {
      // After a complete decode, flush emits any characters the decoder still holds.
      cres = decoder.flush(cb); // don't throw them away!
      // not really much we can do if we don't have room
    }
    if (!cres.isUnderflow())
    {
      // If the buffer is full, the last char is overwritten so the ellipsis always fits.
      if (!cb.hasRemaining())
        cb.position(cb.limit() - 1);
      cb.put('\u2026');
    }
    // Flip so toString covers only what was written.
    cb.flip();

    return cb.toString();
  }

  private static final long serialVersionUID = -5465607705087306211L;
}
