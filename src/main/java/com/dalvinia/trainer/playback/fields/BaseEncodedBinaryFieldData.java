/*
 * Holds a field value that appears in its source in encoded form, keeping both the decoded bytes
 * (passed to the parsed-field superclass) and the encoded bytes, along with the invertible
 * encoding. The public constructor decodes the input with the encoding's inverse, and takes the
 * output charset when that inverse is charset-aware. Source length counts encoded bytes, while the
 * value is decoded. createChild maps a decoded sub-range to the matching encoded sub-range, so
 * each child keeps both views aligned.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.transforms.CharsetAwareTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ReadStreamableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;
import com.dalvinia.trainer.playback.datasource2.transforms.WriteStreamableTransform;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class BaseEncodedBinaryFieldData
extends BaseParsedFieldData
implements EncodedBinaryFieldData
{
	/**
	 * value holds the encoded bytes found at offset in the source. Decoding reads a read-only view
	 * so it cannot write through to the caller's buffer. A TransformationException from decoding
	 * propagates.
	 */
	public BaseEncodedBinaryFieldData(ByteBuffer value, int offset, InvertableTransform encoding)
	throws TransformationException
		{
		this(value, offset, encoding, encoding.invert());
		}

	private BaseEncodedBinaryFieldData(
			ByteBuffer value, int offset, InvertableTransform encoding, Transform inversion)
	throws TransformationException
		{
		this(inversion.transform(value.asReadOnlyBuffer()), value, offset, encoding);
		if (inversion instanceof CharsetAwareTransform)
			setCharsetName(((CharsetAwareTransform)inversion).getOutputCharsetEncoding());
		}

	private BaseEncodedBinaryFieldData(ByteBuffer decodedvalue, ByteBuffer encodedvalue, int offset, InvertableTransform encoding)
		{
		super(decodedvalue, offset);
		_encoded_value = encodedvalue;
		_encoding = encoding;
		}

	@Override
	public InvertableTransform getEncoding() { return _encoding; }
	@Override
	public int getSourceLength() { return _encoded_value.remaining(); }
	@Override
	public ByteBuffer getEncodedValue() { return _encoded_value.asReadOnlyBuffer(); }

	/**
	 * Equal only for the same concrete class with equal encodings and equal remaining encoded
	 * bytes. The decoded values are not compared directly.
	 */
	@Override
	public boolean isContentEqual(FieldData field)
	{
		if (field.getClass() != getClass()) return false;
		BaseEncodedBinaryFieldData that = (BaseEncodedBinaryFieldData)field;
		if (_encoding.equals(that._encoding) &&
				_encoded_value.equals(that._encoded_value)) return true;
		else return false;
	}

	@Override
	public BinaryValueFieldData getRawEncodedField()
		{ return new BaseParsedFieldData(_encoded_value, getSourceOffset()); }

	@Override
	public ParsedBinaryFieldData createChild(int offset, int length)
	throws ParsingException
	{
		ByteBuffer decoded = getSliceOfValue();
		// A request for the whole value returns this instance. Otherwise the decoder replays the
		// encoded bytes when it can read them as a stream, the encoder measures sizes when it can
		// write them as a stream, and the superclass is used as the last resort.
		if (offset == 0 && length == decoded.remaining()) return this;
		Transform decoder = _encoding.invert();
		if (decoder instanceof ReadStreamableTransform)
		{
			ReadStreamableTransform reader = (ReadStreamableTransform)decoder;
			ByteBuffer encoded_child = _encoded_value.slice();
			// The first catch-up consumes the encoded bytes for decoded [0, offset), which leaves
			// encoded_child at the child's encoded start. The second extends to offset+length.
			// flip then sets the limit at the end, and the position is moved back to the start. If
			// the decoder consumed three encoded bytes per decoded byte, decoded offset 2 and
			// length 1 would give encoded range 6 to 9.
			decoded.limit(offset);
			catchUpToEndOfDecodedValue(decoded, encoded_child, reader);
			int encoded_offset = encoded_child.position();
			decoded.limit(offset + length);
			catchUpToEndOfDecodedValue(decoded, encoded_child, reader);
			encoded_child.flip(); encoded_child.position(encoded_offset);
			decoded.position(offset);
			BaseEncodedBinaryFieldData data = new BaseEncodedBinaryFieldData(decoded, encoded_child, encoded_offset, _encoding);
			// The private constructor sets no charset, so the child copies this field's charset
			// name.
			data.setCharsetName(getCharsetName());
			return data;
		}
		else if (_encoding instanceof WriteStreamableTransform)
		{
			WriteStreamableTransform st = (WriteStreamableTransform)_encoding;
			// The encoded size of the prefix gives the child's encoded start. The encoded size of
			// the region gives its encoded length.
			decoded.limit(offset);
			int encoded_offset = st.measureTransformedSize(decoded);
			decoded.limit(offset + length);
			decoded.position(offset);
			int encoded_length = st.measureTransformedSize(decoded.asReadOnlyBuffer());
			ByteBuffer encoded_child = _encoded_value.slice();
			encoded_child.limit(encoded_offset + encoded_length);
			encoded_child.position(encoded_offset);
			BaseEncodedBinaryFieldData data = new BaseEncodedBinaryFieldData(decoded, encoded_child, encoded_offset, _encoding);
			data.setCharsetName(getCharsetName());
			return data;
		}
		else return super.createChild(offset, length);
	}

	/**
	 * Reads one decoded byte from encoded for each byte between decoded's position and limit,
	 * advancing both buffers. A mismatch, or running out of encoded bytes, becomes a
	 * ParsingException.
	 */
	private static void catchUpToEndOfDecodedValue(ByteBuffer decoded, ByteBuffer encoded, ReadStreamableTransform reader)
	throws ParsingException
	{
		while (decoded.hasRemaining())
		{
			byte expect = decoded.get();
			try
				{
				byte found = reader.readOneByte(encoded);
				if (expect != found)
					throw new ParsingException(
							"Unexpected decoded value in input: decoded " +
							(char)found + ", expected: " + (char)expect);
				}
			catch (BufferUnderflowException bue) { throw new ParsingException(bue); }
		}
	}

	private final InvertableTransform _encoding;
	/**
	 * Position and limit bound this field's encoded bytes. Callers get read-only views or slices,
	 * never the buffer itself.
	 */
	private final ByteBuffer _encoded_value;
}
