/*
 * Holds a binary field value together with the offset where it begins in its source; its source
 * length is just the value length. validateChildren is the range check that composite subclasses
 * run on construction.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;

public class BaseParsedFieldData
extends BaseBinaryValueFieldData
implements ParsedBinaryFieldData
{
 private final int    _offset;


 public BaseParsedFieldData(ByteBuffer value, int offset)
 {
  super(value);
  // Zero is a valid offset; only negative offsets are rejected.
  if (offset< 0)
   throw new IllegalArgumentException("offset: " + offset);
  _offset = offset;
 }


 public int getSourceOffset()
 { return _offset; }


 public int getSourceLength()
 { return getValueLength(); }


 public boolean isContentEqual(FieldData field)
 {
  if (field.getClass() != this.getClass())
   return false;

  // ByteBuffer equality compares only the remaining bytes, not position or capacity.
  return this._cached_value.equals(((BaseParsedFieldData)field)._cached_value);
 }


 protected static void validateChildren(ParsedCompositeFieldData<? extends ParsedBinaryFieldData> parent)
 {
  ByteBuffer parentvalue = parent.getValue();
  for (ParsedBinaryFieldData child : parent.getChildren())
   Coordinates1D.validateRangeContainsRange(0, parentvalue.remaining(),
                                            child.getSourceOffset(), child.getSourceLength());
 }
}
