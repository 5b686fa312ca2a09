package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

import java.nio.ByteBuffer;

/**
 * A binary field whose value is held in encoded form, together with the encoding used.
 */
public interface EncodedBinaryFieldData extends BinaryValueFieldData
{
  /**
   * Returns the field's encoded value.
   * 
   * @return field's encoded value.
   */
  public ByteBuffer getEncodedValue();

  public InvertableTransform getEncoding();

  /**
   * @return the encoded form of this field as a field of its own.
   */
  public BinaryValueFieldData getRawEncodedField();
}
