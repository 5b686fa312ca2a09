package com.dalvinia.util;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A growable byte array. Only the first _data_length bytes of _data are content; the rest is spare
 * capacity.
 */
public class ByteArrayBuffer implements Serializable
{
	/**
	* No-arg constructor with the default initial buffer capacity size.
	*/
	public ByteArrayBuffer()
	{
		this(DEFAULT_INITIAL_SIZE);
	}//ByteArrayBuffer()

	/**
	* Constructor where you know the expected capacity size.
	*
	* @param size the initial buffer capacity size.
	*/
	public ByteArrayBuffer(int size)
	{
		_data = new byte[size];
	}//ByteArrayBuffer()

	public ByteArrayBuffer(byte[] data)
	{
		wrap(data);
	}//ByteArrayBuffer()

	public ByteArrayBuffer(byte[] data, int data_length)
	{
		wrap(data, data_length);
	}//ByteArrayBuffer()

	public void wrap(byte[] data)
	{
		if(data == null)
			throw new IllegalArgumentException();
		// The caller's array is used directly, not copied. Writes through either reference are
		// seen by the other until the buffer grows into a new array.
		_data = data;
		_data_length = _data.length;
	}//wrap()

	public void wrap(byte[] data, int data_length)
	{
		if(data == null)
			throw new IllegalArgumentException();
		if(data_length > data.length)
			throw new IllegalArgumentException();
		_data = data;
		_data_length = data_length;
	}//wrap()

	public byte getByte(int index)
	{
		if(index < _data_length)
			return _data[index];
		throw new ArrayIndexOutOfBoundsException("index " + index + " is out of bounds for data length=" + _data_length);
	}//getByte()

	public int getBytesAt(int buffer_index, byte[] dst, int length)
	{
		// Copies into dst starting at index 0. If buffer_index is at or past the data length,
		// nothing is copied and the result is zero or negative.
		int max_to_copy = Math.min(length, getDataLength() - buffer_index);
		if(max_to_copy > 0)
			System.arraycopy(_data, buffer_index, dst, 0, max_to_copy);
		return max_to_copy;
	}//getBytesAt()

	public byte getLastByte()
	{
		if(_data_length == 0)
			throw new ArrayIndexOutOfBoundsException("The buffer is empty!");
		return _data[_data_length-1];
	}//getLastByte()

	/**
	* @return The internal buffer that is being used to contain the
	*         data.
	*
	* <P>WARNING: The length of this array is probably LONGER than
	* the number of bytes of data in it.  Use one of the length
	* returning methods instead.
	* <li>{@link #getDataLength()}</li>
	* <li>{@link #getBufferSize()}</li>
	*/
	public byte[] peekByteArray()
	{
		return _data;
	}//peekByteArray()

	/**
	* Returns a copy of the bytes that are assembled so far.
	* The exact size of the data to be returned is allocated.
	*
	* @return A copy of the bytes that are assembled so far.
	* 
	* @see #getLastByte()
	*/
	public byte[] getByteArrayCopy()
	{
		if(_data_length <= 0 && _data == null)
			return ByteArrayUtils.EMPTY_DATA;
		return ByteArrayUtils.copy(_data, _data_length);
	}//getByteArrayCopy()
	
	/**
	* @param array_to_use - If possible, this array will be used instead of 
	*               			allocating a new array.
	* 
	* @return     A copy of the bytes that are assembled so far.
	* 
	* @see #getLastByte()
	*/
	public byte[] getByteArrayCopy(byte[] array_to_use)
	{
		// The given array is filled and returned only when it can hold all the content. Bytes in
		// it beyond _data_length are left as they were.
		if(array_to_use == null || array_to_use.length < _data_length)
			return ByteArrayUtils.copy(_data, _data_length);
		System.arraycopy(_data, 0, array_to_use, 0, _data_length);
		return array_to_use;
	}//getByteArrayCopy()

	/**
	* @return True if the buffer is full.
	*/
	public boolean isFull()
	{
		// True when no more bytes can be added without growing the array.
		return _data_length == getBufferSize();
	}//isFull()

	/**
	* @return The length of the actual data that has been assembled.
	*/
	public int getDataLength()
	{
		return _data_length;
	}//getDataLength()

	/**
	* @return The current capacity of the buffer.
	*/
	public int getBufferSize()
	{
		return ( _data != null ) ? _data.length : 0;
	}//getBufferSize()

	/**
	* Tests if an array contains the result of all bytes collected so far.
	*
	* @param data The data to compare.
	*
	* @return True if the data in the object matches the data passed in. If
	* the lengths are different, this is false.
	*/
	public boolean equalsArray(byte[] data)
	{
		if(data.length != _data_length)
			return false;
		return ByteArrayUtils.startsWith(_data, 0, data);
	}//equalsArray()

	/**
	* Tests if an object contains the result of all bytes collected so far.
	*
	* @param data An object to compare.
	*
	* @return True if the data in the object matches the data passed in. If
	*         the object is not an ByteArrayBuffer, or the data lengths are
	*         diferent, this is false.
	*/
	@Override
	public boolean equals(Object data)
	{
		if (!(data instanceof ByteArrayBuffer))
		{
			return false;
		}//if

		ByteArrayBuffer baa = (ByteArrayBuffer) data;

		// When either side has no array, only the lengths are compared.
		if (_data != null && baa._data != null)
		{
			return ( ByteArrayUtils.equals(_data, 0, _data_length,
					baa._data, 0, baa._data_length) );
		}//if

		return (_data_length == baa._data_length);
	}//equals()

	@Override
	public int hashCode()
	{
		// Only the content bytes are hashed, not stale spare capacity. An empty buffer hashes to 0.
		if(_data_length == 0)
			return 0;
		return Arrays.hashCode(Arrays.copyOf(_data, _data_length));
	}//hashCode()

	public void addByte(byte c)
	{
		ensureAvailableRoom(1);
		_data[_data_length++] = c;
	}//addByte()

	/**
	* Adds bytes to a buffer.
	*
	* @param new_bytes The new bytes to add.
	*/
	public void addBytes(byte[] new_bytes)
	{
		addBytes(new_bytes, 0, new_bytes.length);
	}//addBytes()

	/**
	* Adds bytes to a buffer.
	*
	* @param new_bytes The new bytes to add.
	* @param offset The offset to start add bytes from the source array.
	* @param length The number of bytes to add from the source array.
	*/
	public void addBytes(byte[] new_bytes, int offset, int length)
	{
		ensureAvailableRoom(length);
		System.arraycopy(new_bytes, offset, _data, _data_length, length);
		_data_length += length;
	}//addBytes()

	public int readBytes(ByteBuffer src, int max_to_read)
	{
		//if the bytes we want to read is everything in the buffer, then
		// read it the "normal" way
		if(max_to_read >= src.remaining())
			return readBytes(src);

		int oldlimit = src.limit();
		// The limit is lowered so readBytes(src) takes only max_to_read bytes, and it is restored
		// in finally even if reading fails. The position stays advanced past the bytes read.
		src.limit(src.position() + max_to_read);
		try
		{
			return readBytes(src);
		}
		finally
		{
			src.limit(oldlimit);
		}
	}//readBytes()

	public int readBytes(ByteBuffer src)
	{
		//allocate the room required
		int nbytes = src.remaining();
		ensureAvailableRoom(nbytes);

		//read
		try
		{
			src.get(_data, _data_length, nbytes);
		}
		catch(BufferUnderflowException bue)
		{
			Debug.log.out("ByteArrayBuffer.readBytes() - This should not happen...: " + bue);
		}//catch BufferUnderflowException

		_data_length += nbytes;
		return nbytes;
	}//readBytes()
	
	public int readBytes(ByteBuffer[] srces)
	{
		int total_bytes = 0;
		for(ByteBuffer bb: srces)
		{
			total_bytes += readBytes(bb);
		}//for
		return total_bytes;
	}//readBytes()



	//*** Removing Data ***

	/**
	* Removes last byte from the buffer.
	*
	* @return The last byte removed.
	*/
	public byte removeByte()
	{
		if(_data_length == 0)
			throw new IllegalStateException("There are no bytes to remove.");
		--_data_length;
		return _data[_data_length];
	}//removeByte()
	
	/**
	 * Removes the specified number of bytes from to the end
	 * of the buffer.
	 * 
	 * @param length The number of byte to remove.
	 */
	public void removeBytes(int length)
	{
		if(_data_length < length)
			throw new IllegalStateException("There are not enough bytes to remove.");
		// Only the length shrinks; the bytes and the capacity stay in the array.
		_data_length -= length;
	}//removeBytes()

	public void replace(final int start, final int length, final byte[] new_data)
	{
		if(start < 0)
			throw new IllegalArgumentException("starting index MUST be >= 0");
		if(start + length > _data_length)
			throw new IllegalArgumentException("Cannot replace start=" + start + ", length="
			                                   + length + " in data that has length of " + _data_length);
         final int len_change = new_data.length - length;
         if(len_change == 0)
         {
             ByteArrayUtils.replace(_data, start, length, new_data);
             return;
         }//if

         //we will need more room
         if(len_change > 0)
             ensureAvailableRoom(len_change);

         final boolean bigger = len_change > 0;
		int src_pos = start + length;
		final int shift_len = _data_length - src_pos;

         // Example: content "abcdef", start 1, length 2, four new bytes. len_change is 2, so the
         // tail "def" (src_pos 3, shift_len 3) moves up two places, the new bytes fill indices
         // 1-4, and the length becomes 8. The tail must be shifted before writing, or the new
         // bytes would overwrite it.
         if(bigger)
             ByteArrayUtils.shiftRangeUp(_data, src_pos, shift_len, len_change);
         else
             ByteArrayUtils.shiftRangeDown(_data, src_pos, shift_len, -len_change);

         ByteArrayUtils.replace(_data, start, new_data.length, new_data);
         _data_length += len_change;
	}//replace()
	
	/**
	 * Ensures the specified number of bytes are available to be written
	 * at the end of the buffer.
	 * 
	 * @param num_to_add The number of additional bytes to add.
	 */
	public void ensureAvailableRoom(int num_to_add)
	{
		if(num_to_add <= 0)
			return;
		
		//make sure the length is set correctly
		if(_data_length > _data.length)
			_data_length = _data.length;
        ensureAvailableCapacity(_data_length + num_to_add); 
	}//ensureAvailableRoom()
	
	public void ensureAvailableCapacity(int min_size_needed)
	{
		//is the buffer big enough?
		if(_data.length >= min_size_needed)
			return;

		//expand the buffer
		int increment = _data.length/2;
		// Growth is by half the current size, or exactly to min_size_needed if that is larger, and
		// never below MINIMUM_INCREMENT. Examples: 100 bytes needing 130 grows to 150; needing 400
		// grows to 400; 10 bytes needing 11 grows to 110.
		if(_data.length + increment < min_size_needed)
			increment = min_size_needed - _data.length;

		//don't let the increment be too small
		if(increment < MINIMUM_INCREMENT)
			increment = MINIMUM_INCREMENT;

		//copy the data
		byte[] new_data = new byte[_data.length + increment];
		// Only the content bytes are carried over; the new spare capacity starts as zeros.
		System.arraycopy(_data, 0, new_data, 0, _data_length);
		_data = new_data;
	}//ensureAvailableCapacity()

	public void compact()
	{
		if(_data_length == 0)
		{
			// An empty buffer releases its array entirely, and getBufferSize() then reports 0.
			_data = null;
			return;
		}//if

		//make sure we are not using more capacity than we need to
		if(_data_length < _data.length)
		{
			_data = ByteArrayUtils.copy(_data, _data_length);
		}//if
	}//compact()

	public void clear()
	{
		// Only the length is reset; the array and its capacity are kept for reuse.
		_data_length = 0;
	}//clear()

	/**
	* Returns the data as a string without trimming it.
	*/
	@Override
	public String toString()
	{
		if(_data_length == 0)
			return "";

		// Decodes with the platform default charset.
		return new String(_data, 0, _data_length);
	}//toString()

	/****** Member data ********************************************/

	private byte[] _data = null;
	private int _data_length = 0;

	private static final int MINIMUM_INCREMENT = 100;

	private static final int DEFAULT_INITIAL_SIZE = 100;

	static final long serialVersionUID = -5242769160967005732L;
}//class ByteArrayBuffer
