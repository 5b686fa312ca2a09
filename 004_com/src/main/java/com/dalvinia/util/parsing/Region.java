/*
 * Wraps a byte array with a half-open window [start, end) so that pieces of parsed markup can be
 * compared, printed and read without copying the array. The byte[] constructor checks 0 <= start
 * <= end <= content.length. Every accessor works from those fixed offsets: relative reads add
 * _start, absolute reads are checked against the window, and the comparisons and the ByteBuffer
 * view pass _start and length() to helpers over the shared array.
 */
package com.dalvinia.util.parsing;

import com.aldelix.util.ByteArrayUtils;

import java.nio.ByteBuffer;

/**
 * Region represents a part of content defined by start and end offsets in the
 * underlying byte content.
 */

public class Region
{
	/**
	 * The caller's array is stored as it is, so later writes to it show through this Region.
	 */
	public final byte _content[];
	public final int _start;
	public final int _end;
	

	public Region(byte[] content, int start, int end)
	{
            if (content == null)
                throw new NullPointerException("content");
            this._content = content;

            if (start < 0)
                throw new IllegalArgumentException("start: " + start);
            this._start = start;

            // End is checked after start, so start <= end also bounds start by content.length; for
            // example, start 2 and end 5 on a 4-byte array is rejected.
            if (start <= end && end <= content.length) 
                this._end = end;
            else 
		throw new IllegalArgumentException("Invalid end: " + start + "<=" + end + "<=" + content.length);
	}
	
	
	public Region(String plain)
	{
            // Encodes with the platform default charset, so for non-ASCII text the length can
            // differ from plain.length().
            this._content = plain.getBytes();
            this._start = 0;
            this._end = this._content.length;
	}
	
	
	public final byte getByteAtRelativeIndex(int index)
	{
            // Index 0 maps to _content[_start]; with start 3 and end 7, index 2 reads byte 5 and
            // index 4 throws.
            if (index < 0 || index >= this.length()) 
		throw new IndexOutOfBoundsException(Integer.toString(index));
            return this._content[index + this._start];
	}
        
        
	protected final byte getByteAtAbsoluteIndex(int index)
	{
            if (index < this._start || index >= this._end) 
            	throw new IndexOutOfBoundsException(Integer.toString(index));
            return this._content[index];
        }
        
        
	/**
	 * Return the length of this Region
	 */
	public final int length()
	{
            return this._end - this._start;
	}
	
	
	@Override
	public String toString()
	{
            // Decodes with the platform default charset.
            return new String(this._content, this._start, this.length());
	}
	
	
	public final boolean contentEqualsIgnoreCase(final byte[] match)
	{
            return ByteArrayUtils.equalsSubarrayIgnoreCase(this._content, this._start, this.length(), match);
	}
	
	
	public final boolean contentEquals(final byte[] match)
	{
            return ByteArrayUtils.equalsSubarray(this._content, this._start, this.length(), match);
	}
	
	
	public final ByteBuffer openByteBuffer()
	{
            return ByteBuffer.wrap(this._content, this._start, this.length());
	}
}
