/*
 * A lookup result for a leaf field that holds a single DataSource. A child lookup resolves to this
 * result only when it asks for the field's whole range. Equality compares the source by identity
 * and the field data by equals.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

class LeafDatasourceLookupResult
extends DatasourceLookupResult
{
	LeafDatasourceLookupResult(DataSource value, BinaryValueFieldData field_data)
	{
		_stored_result = value;
		_field_data = field_data;
	}
	
	@Override
	public DataSource getValue(boolean hideencoding)
	{
		return _stored_result;
	}
	
	@Override
	public DatasourceLookupResult getChild(int offset, int length)
	{
		// For a field of length 10, getChild(0, 10) returns this, while getChild(2, 4) or
		// getChild(0, 5) returns OVERLAPPED_RESULT.
		if (offset != 0 || length != _field_data.getValueLength())
		{
			return OVERLAPPED_RESULT;
		}
		
		return this;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		
		if ( !(obj instanceof LeafDatasourceLookupResult) )
		{
			return false;
		}
		
		LeafDatasourceLookupResult that = (LeafDatasourceLookupResult)obj;
		
		return this._stored_result == that._stored_result && this._field_data.equals(that._field_data);
	}
	
	@Override
	public int hashCode()
	{
		// An identity hash matches the == comparison used in equals.
		int hash = System.identityHashCode(_stored_result);
		
		hash += Integer.rotateLeft(_field_data.hashCode(), 10);
		
		hash ^= getClass().getName().hashCode();
		
		return hash;
	}
	
	private final DataSource _stored_result;
	private final BinaryValueFieldData _field_data;
}
