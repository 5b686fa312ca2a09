/*
 * Reads a fixed-size, zero-terminated UTF-16 string field from a struct buffer as a char view over
 * the bytes.
 */
package com.dalvinia.windows.util;

import com.dalvinia.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

public class SzUnicodeMember extends StructMember<CharSequence> 
{
    public SzUnicodeMember(StructBuilder builder, int size_chars)
    {
    	// Two bytes per char on a 2-byte boundary; e.g. size_chars 32 reserves 64 bytes.
    	super(builder, 2, size_chars * 2); 
    }

	@Override
	public CharSequence read(ByteBuffer buffer) 
	{
    	// A read-only view lets position and limit move without touching the caller's buffer; a
    	// ByteBuffer view starts big-endian, so the source order is copied for asCharBuffer.
    	ByteBuffer member_bytes = buffer.asReadOnlyBuffer();
    	member_bytes.order(buffer.order());
    	
		// The member offset is relative to the buffer's current position, so the caller positions
		// the buffer at the struct's start.
		int pos = _offset_bytes + buffer.position();
    	member_bytes.position(pos);
    	member_bytes.limit(pos+_size_bytes);
    	
    	CharBuffer cb = member_bytes.asCharBuffer();
    	
    	// A non-negative result cuts the view at the terminator; otherwise all size_chars chars
    	// are kept.
    	int term = StringUtils.positionOf(cb, '\0');
    	if (term >= 0)
    		cb.limit(term);
    	
    	return cb;
	}
}
