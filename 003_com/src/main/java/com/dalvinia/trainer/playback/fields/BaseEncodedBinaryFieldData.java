/*
 * Parsed field whose value is the decoded form of encoded bytes: the constructor runs the inverted
 * encoding over a read-only view and keeps the encoded bytes and the encoding.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.nio.ByteBuffer;

public class BaseEncodedBinaryFieldData
extends BaseParsedFieldData
implements EncodedBinaryFieldData
{
	public BaseEncodedBinaryFieldData(ByteBuffer encoded_value, int sourceOffset, InvertableTransform transformer)
	throws TransformationException
	{
		super(transformer.invert().transform(encoded_value.asReadOnlyBuffer()), sourceOffset);
		_encoded_value = encoded_value;
		_encoding = transformer;
	}
	
	@Override
	public InvertableTransform getEncoding()
	{
		return _encoding;
	}
	
	@Override
	public int getSourceLength()
	{
		// Counts encoded bytes, the span in the parent, which can differ from the decoded value's
		// size.
		return _encoded_value.remaining();
	}
	
	@Override
	public ByteBuffer getEncodedValue()
	{
		return _encoded_value.asReadOnlyBuffer();
	}
	
	@Override
	public boolean isContentEqual(FieldData field)
	{
		// Requires the exact same class, then compares the encoding and the encoded bytes, not the
		// decoded value.
		if(field.getClass() != getClass()) return false;
		BaseEncodedBinaryFieldData other_encodedfield = (BaseEncodedBinaryFieldData)field;
		return _encoding.equals(other_encodedfield._encoding) && _encoded_value.equals(other_encodedfield._encoded_value);
	}
	
	private final InvertableTransform _encoding;
	
	private final ByteBuffer _encoded_value;
}
