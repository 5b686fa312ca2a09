/*
 * Represents one byte range of a partitionable data source, paired with the field data that
 * describes the whole source. getValue asks the parent source for the slice at the stored offset
 * and length. getChild narrows the range. If the parent source cannot produce the narrower slice,
 * it reduces this range to its own child field and retries the lookup through createResult on that
 * field. Equality and hashing compare the parent source by identity.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.util.Coordinates1D;

class PartitionedDatasourceLookupResult extends DatasourceLookupResult
{
	private final PartitionableDataSource _parent_source;  // we want a child from this source
	private final BinaryValueFieldData    _field_data;     // describes the whole source
	private final int                     _offset;         // start of our range
	private final int                     _length;         // length of our range

	
	PartitionedDatasourceLookupResult(PartitionableDataSource ds, int offset, int length, BinaryValueFieldData field)
	{
		// The range must lie inside the parent source's full length, which Coordinates1D checks
		// before any field is set.
		Coordinates1D.validateRangeContainsRange(0, ds.getLength(), offset, length);
		
		_parent_source = ds;
		_offset = offset;
		_length = length;
		_field_data = field;
	}
	
	
	@Override
	public DataSource getValue(boolean ignored)
	{ return getValue(); }
	
	
	public DataSource getValue() 
	{ return _parent_source.getSourceAt(_offset, _length); }
	

	@Override
	public DatasourceLookupResult getChild(int offset, int length)
	{
		// Asking for the whole range returns this object instead of an equal copy.
		if (offset == 0 && length == _length)
			return this;
		
		Coordinates1D.validateRangeContainsRange(0, _length, offset, length);
		
		// The child offset is relative to this range, so _offset is added to make it relative to
		// the parent source: with _offset 10, a child at offset 4 starts at 14.
		PartitionedDatasourceLookupResult childresult =
			new PartitionedDatasourceLookupResult(_parent_source, offset + _offset, length, _field_data);
		if (childresult.getValue() != null)
			return childresult;
		else
		{	// the requested result is to far from its origin. walk back to the
			// field containing the requested offset
			try
			{	// try to reduce the offset to the corresponding field
				BinaryValueFieldData field = reduceToField();
				// If the reduction gives back the same field data, a retry would fail the same
				// way, so the code falls through to OVERLAPPED_RESULT instead.
				if (field != _field_data)
					return createResult(field, getValue()).getChild(offset, length);
				// else fall through
			} 
			catch (ParsingException pe)
			{ Debug.log.out("PartitionedDatasourceLookupResult.getChild - unable to resolve self", pe); }
			
			return OVERLAPPED_RESULT;
		}
	}
	
	
	private BinaryValueFieldData reduceToField()
	throws ParsingException
	{
		// The whole-field range reuses _field_data itself, which lets the identity check in
		// getChild detect that no reduction happened.
		if (_offset == 0 && _length == _field_data.getValueLength())
			return _field_data;
		
		return _field_data.createChild(_offset, _length);
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof PartitionedDatasourceLookupResult))
			return false;
		
		PartitionedDatasourceLookupResult that = (PartitionedDatasourceLookupResult)obj;
		if (_offset == that._offset && _length == that._length && 
			_parent_source == that._parent_source &&
			_field_data.equals(that._field_data))
			return true;
		
		return false;
	}


	@Override
	public int hashCode()
	{
		int hash = Integer.rotateLeft(_offset, 24);
		hash += Integer.rotateLeft(_length, 16);
		hash += Integer.rotateLeft(_field_data.hashCode(), 4);
		// identityHashCode matches the == comparison of _parent_source in equals.
		hash += System.identityHashCode(_parent_source);
		hash ^= getClass().getName().hashCode();
		
		return hash;
	}
	
	
}
