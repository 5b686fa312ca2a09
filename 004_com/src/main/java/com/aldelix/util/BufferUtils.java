package com.aldelix.util;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;

/**
 * A collection of common buffer manipulations, such as zooming in, measuring size etc.
 * Currently works for Java NIO Buffers.
 *
 */
public class BufferUtils
{
	/**
	 * Sums remaining() over every buffer without moving any position. An empty array gives 0.
	 */
	public static int measureRemainingSize(Buffer[] input)
	{
		int size = 0;
		for(int i = input.length - 1; i >= 0; i--)
			size += input[i].remaining();
		return size;
	}

	/**
	 * Returns the index of first ByteBuffer in sent into method, which currently has
	 * at least one of its bytes unprocessed.
	 * Returns -1 if everything in the buffer has been processed.
	 */
	public static int indexOfFirstOccupiedBuffer(Buffer[] input)
	{
		for(int i = 0; i < input.length; i++)
			if(input[i].hasRemaining())
				return i;
		return -1;
	}

	/**
	 * Returns the index of the last buffer that still has remaining bytes, or -1 if there is none
	 * or the array is empty.
	 */
	public static int indexOfLastOccupiedBuffer(Buffer[] input)
	{
		int i = input.length;
  	    while(--i >= 0 && !input[i].hasRemaining()); 
		return i;
	}

	/**
	 * Skip <code>skip</code> first bytes from the given ByteBuffer.
	 *
	 * @param buffers buffers containing bytes you need to skip
	 * @param skip the number of bytes to skip
	 * @return index of the first buffer that still has remaining bytes, or the number of buffers if all of them
	 * have been skipped entirely
	 * @throws IllegalArgumentException if skip < 0
	 * @throws BufferUnderflowException if the size of all buffers is less than <code>skip</code>
	 */
	public static int skipBeginning(Buffer[] buffers, int skip)
	{
  	if(skip < 0) throw new IllegalArgumentException("negative skip: " + skip);

	int bufindex = 0;
  	while(bufindex < buffers.length)
		{
		final Buffer buf = buffers[bufindex];
		// skip goes negative only when this buffer holds more than what is left to skip.
		skip -= buf.remaining();
		// limit + skip is that many bytes before the limit. For example, position 0, limit 10 and
		// skip 4 give skip = -6, so position = 4.
		if(skip < 0)	{buf.position(buf.limit() + skip); break;}
		else				buf.position(buf.limit());
        bufindex++;
		}

 	// skip == 0 after every buffer is drained is an exact fit, not an error. Buffers already
 	// advanced stay advanced when this throws.
 	if(skip > 0) throw new BufferUnderflowException();

	return bufindex;
	}

	/**
	 * Skip <code>skip</code> last bytes from the given ByteBuffer. This method checks from the end.
	 *
	 * @param buffers buffers containing bytes you need to skip
	 * @param skip the number of bytes to skip
	 * @return the number of skipped buffers (i.e. the number of buffers entirely dropped).
	 * @throws IllegalArgumentException if skip < 0
	 * @throws BufferUnderflowException if the size of all buffers is less than <code>skip</code>
	 */
	public static int skipEnd(Buffer[] buffers, int skip)
	{
  	if(skip < 0) throw new IllegalArgumentException("negative skip: " + skip);

  	int bufindex = buffers.length;
	while(--bufindex >= 0)
		{
		final Buffer buf = buffers[bufindex];
		skip -= buf.remaining();
		// For example, position 0, limit 10 and skip 4 give skip = -6, so limit = 0 + 6 = 6.
		if(skip < 0)	{buf.limit(buf.position() - skip); break;}
		else				buf.limit(buf.position());
		}

 	if(skip > 0) throw new BufferUnderflowException();

	// bufindex is the partly trimmed buffer, or -1 when every buffer was emptied.
	return buffers.length - (bufindex + 1);
	}
}
