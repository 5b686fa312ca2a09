/*
 * Lays out struct members in order by keeping the byte offset just past the last member added,
 * with each new member padded up to its alignment first.
 */
package com.dalvinia.windows.util;

public class StructBuilder 
{
	/**
	 * Rounds the current end offset up to a multiple of bndry_type without changing state; e.g.
	 * offset 5, boundary 4: 5 % 4 = 1, padding 3, result 8.
	 */
	public int alignMember(int bndry_type)
	{
		int padding = _offset % bndry_type;
		
		if (padding != 0) 
			padding = bndry_type - padding;
		
		return _offset + padding;
	}
	
	public void addMember(StructMember<?> member)
	{
		// A member starting before the current end would overlap and is rejected.
		if (_offset > member._offset_bytes)
			throw new IllegalArgumentException();
		
		_offset = member._offset_bytes + member._size_bytes;
	}
	
	private int _offset = 0;
}
