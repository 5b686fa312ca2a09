/*
 * Holds a binary field value along with its charset name and its set of field types. getValue
 * returns a read-only view of the value. getSliceOfValue returns a slice with its own position and
 * limit that callers may move. createChild uses such a slice to cut out a sub-range and records
 * where that sub-range starts.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class BaseBinaryValueFieldData implements BinaryValueFieldData
{
	protected final ByteBuffer _cached_value;

	public BaseBinaryValueFieldData(final ByteBuffer value)
	{
		if (value == null)
		{
			throw new NullPointerException("value");
		}
		_cached_value = value;
	}

	public BaseBinaryValueFieldData(final byte[] buffer, final int length)
	{
		this(buffer, 0, length);
	}

	public BaseBinaryValueFieldData(final byte[] buffer, final int offset, final int length)
	{
		this(ByteBuffer.wrap(buffer, offset, length));
	}

	@Override
	public ByteBuffer getValue()
	{
		return _cached_value.asReadOnlyBuffer();
	}

	@Override
	public ByteBuffer getSliceOfValue()
	{
		return _cached_value.slice();
	}

	@Override
	public int getValueLength()
	{
		return _cached_value.remaining();
	}

	/**
	 * A list that addType keeps free of duplicates.
	 */
	private final Collection<FieldType> _types = new ArrayList<FieldType>();
	private String _charset_name;

	@Override
	public String getCharsetName()
	{
		return _charset_name;
	}

	public void setCharsetName(String csname)
	{
		_charset_name = csname;
	}

	@Override
	public ParsedBinaryFieldData createChild(int offset, int length) throws ParsingException
	{
		// Offsets count from the value's current position; for a 10-byte value, createChild(2, 3)
		// covers bytes 2 to 4 and records offset 2.
		final ByteBuffer bb = getSliceOfValue();
		Coordinates1D.validateRangeContainsRange(0, bb.remaining(), offset, length);
		bb.position(offset);
		bb.limit(offset + length);
		return new BaseParsedFieldData(bb, offset);
	}

	@Override
	public boolean isType(final FieldType type)
	{
		return _types.contains(type);
	}

	@Override
	public void addType(final FieldType type)
	{
		if (!(_types.contains(type)))
		{
			_types.add(type);
		}
	}

	@Override
	public Collection<FieldType> getTypes()
	{
		return Collections.unmodifiableCollection(_types);
	}
}
