/*
 * Base for a typed field in a byte struct: construction fixes its aligned offset and size through
 * the builder, and subclasses read the value from a buffer.
 */
package com.dalvinia.windows.util;

import java.nio.ByteBuffer;

public abstract class StructMember<V> 
{
	protected StructMember(StructBuilder builder, int boundry, int size_bytes)
	{
		// The offset is taken before addMember advances the builder, so the order in which members
		// are constructed defines the layout.
		_offset_bytes = builder.alignMember(boundry);
		_size_bytes = size_bytes;
		builder.addMember(this);
	}
	
	public abstract V read(ByteBuffer buffer);
	
	protected final int _offset_bytes;
	protected final int _size_bytes;
}
