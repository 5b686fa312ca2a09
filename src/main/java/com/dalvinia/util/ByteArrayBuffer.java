package com.dalvinia.util;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** A growable byte buffer, similar to {@link java.io.ByteArrayOutputStream}.
 */
public class ByteArrayBuffer implements Serializable {

    /* the bytes of the buffer.
     * Just like byte[], if this ByteArrayBuffer is returned from a method call,
     * then care in synchronization and class design is required.
     */
    private byte[] _data = null;
    /**
     * Only the first _data_length bytes of _data are content; the rest is spare capacity. _data is
     * null only after compact() on an empty buffer.
     */
    private int _data_length = 0;

    /** minimum number of bytes to increment _data when the _data field runs out
     *   of room.  That way, if there is only one byte added to the _data, then
     *   _data will not need to constantly resize for every byte.
     */
    private static final int MINIMUM_INCREMENT = 100;


    /** Default initial capacity of the buffer. */
    private static final int DEFAULT_INITIAL_SIZE = MINIMUM_INCREMENT;

    static final long serialVersionUID = -5242769160967005732L;

    /**
	 *	Creates a ByteArrayBuffer with the default initial capacity of
     *   {@link #DEFAULT_INITIAL_SIZE}.
	 *
	 */
	public ByteArrayBuffer(){
        this(DEFAULT_INITIAL_SIZE);
	}


    /** Creates a ByteArrayBuffer with an initial capacity given by newSize.
     * @param newSize the initial capacity of this object's buffer.
     */
    public ByteArrayBuffer(final int newSize){
        // A negative newSize makes the array allocation throw.
        _data = new byte[newSize];
    }


    public ByteArrayBuffer(byte[] data)
    {
        wrap(data);
    }


    public ByteArrayBuffer(byte[] data, int length)
    {
        wrap(data, length);

    }

   /**
    * The array is stored, not copied, so later writes through either reference are seen by the
    * other.
    */
   public void wrap(byte[] data)
    {
        if  (data == null)
            throw new IllegalArgumentException();
        _data = data;
        _data_length = _data.length;
    }

    public void wrap(byte[] data, int length)
    {
        if  (data == null)
            throw new IllegalArgumentException();

        if (length > data.length)
            throw new IllegalArgumentException();

        _data = data;
        _data_length = length;
    }

	/**
	 *	Returns the byte at that index.
	 *
	 * @param index
	 * @return the byte at that index
	 * @throws ArrayIndexOutOfBoundsException if index is not less than the data length.
	 */
    public byte getByte(int index)
    {
        if (index >= _data_length)
            throw new ArrayIndexOutOfBoundsException("index " + index + " is out of bounds for data length=" + _data_length);
        return _data[index];
    }


    /** copies up to maxLength of bytes into destination, starting at
     *  location offset in _data.
     * @param offset the location within _data to start copying bytes from
     * @param destination where the bytes are to be copied to
     * @param maxLength max number of bytes to copy. If less than 0, no bytes are copied.
     * @return the number of bytes that were actually copied.
     */
    public int getBytesAt(int offset, byte[] destination, int maxLength)
    {
        // The result is negative when maxLength is negative or offset lies past the data, so
        // callers should check it before using it as a count.
        int len = Math.min(maxLength, getDataLength() - offset);
        if (len > 0)
            System.arraycopy(_data, offset, destination, 0, len);
        return len;
    }


	/**
	 *	Returns the last byte
	 *
	 * @return the last byte
     * @throws ArrayIndexOutOfBoundsException if the buffer is empty.
	 */
	public byte getLastByte() {
        if (_data_length == 0)
            throw new ArrayIndexOutOfBoundsException("The buffer is empty!");
		return _data[_data_length-1];
	}

    /**
     *  Returns the actual array instance representing the internal buffer.
     *  It is the responsibility of the caller to only inspect the data for
     *  the indexes up to {@link #getDataLength()}.
     *  @return the actual array instance representing the internal buffer.  Returns
     *   null if the buffer was compacted while empty.
     *
     * @see #getDataLength
     * @see #getBufferSize
     * @see #getByteArrayCopy()
     * @see #getByteArrayCopy(byte[])
	 */
	public byte[] peekByteArray(){
		return _data;
	}


    /** Returns a copy of the byte array containing the same bytes as the internal
     *  array (but starting at index 0).  The length of the array returned by this
     *  method is equal to {@link #getDataLength()}
     *  @return a new byte array instance.
     */

    public byte[] getByteArrayCopy()
    {
        if (_data_length <= 0 && _data == null)
            return ByteArrayUtils.EMPTY_DATA;
        return ByteArrayUtils.copy(_data, _data_length);
    }

    public byte[]   getByteArrayCopy(final byte[] destination)
    {
        // When destination is null or too small, a new array is returned instead, so callers must
        // use the return value. Bytes in destination past the data length are left unchanged.
        if (destination == null || destination.length < _data_length)
            return ByteArrayUtils.copy(_data, _data_length);
        System.arraycopy(_data, 0, destination, 0, _data_length);
        return destination;
    }

    /** tests if the data field of this buffer is full.  If it is full
     *   and more data is added, then the _data field will be expanded
     *   to accomodate more data.
     * @return true if the _data array neds to be expanded
     * @see #getBufferSize()
     */
    public boolean isFull()
    {
        // An empty buffer compacted to a null array also counts as full, since both sizes are 0.
        return _data_length == getBufferSize();
    }

    /** Retrieves the length of the data stored in this buffer.
     * @return the length of the data stored in this buffer.
     * @see #getBufferSize()
     */
    public int getDataLength(){
        return _data_length;
    }

    /**
     * Gets the maximum number of bytes that can be stored in this buffer.
     * @return how big this buffer's internal byte[] is.
     * @see #getDataLength()
     */
    public int getBufferSize()
    {
        if  (_data  == null)
            return 0;
        else
            return _data.length;
    }

    /**
    *Compares whether the bytes currently in the internal buffer array equal
    *  the array passed in.
    *@param otherData other byte array that is to be compared to.
    *@return true if otherData.length == this.getDataLength() and the stored bytes
    *   equal the bytes of otherData.
     */
	public boolean equalsArray(byte[] otherData) {

        // A null otherData throws NullPointerException.
        if (otherData.length != _data_length)
            return  false;
        return ByteArrayUtils.startsWith(_data, 0, otherData);
    }

    public boolean equals(Object  o)
    {
        if (!(o instanceof ByteArrayBuffer))
            return false;
        ByteArrayBuffer   other = (ByteArrayBuffer)o;
        // _data is null only for a compacted empty buffer, so the length comparison then holds
        // only when both buffers are empty.
        if (_data != null && other._data != null )
            return ByteArrayUtils.equals(_data, 0, _data_length, other._data, 0, other._data_length);

        return ( _data_length == other._data_length);
    }

    public int hashCode()
    {
    	// Compacting first makes the array length equal the data length, so spare capacity and
    	// stale bytes past the data do not change the hash, and equal buffers hash alike. This
    	// call replaces the internal array.
    	compact();
    	return Arrays.hashCode(_data);
    }

	/**
	 *	Appends 1 byte
	 *
	 * @param newByte
	 */
	public void addByte(final byte newByte) {
		// ensure that there is enough room
		ensureAvailableRoom(1);
		// store the newByte
		_data[_data_length] = newByte;
        ++_data_length;
	}


    public void addBytes(final byte[] bytes)
    {
        addBytes(bytes, 0, bytes.length);
    }

    /** appends bytes from newBytes, starting at offset, from the next
     *  {@code length} bytes from newBytes
     * @param newBytes
     * @param offset
     * @param length
     */
    public void addBytes(byte[] newBytes, final int offset, final int length)
    {
        ensureAvailableRoom(length);
        System.arraycopy(newBytes, offset, _data, _data_length, length);
        _data_length += length;

    }


    public int readBytes(final ByteBuffer  b, final int length)
    {
        if  (length >= b.remaining())
            return readBytes(b);
        // Narrows the limit so readBytes(b) takes only length bytes. The finally block restores
        // the limit even if copying throws, while the position stays advanced past what was read.
        final int oldLimit = b.limit();
        b.limit(b.position() + length);
        try
        {
            return readBytes(b);
        }
        finally
        {
            b.limit(oldLimit);
        }

    }

    public int readBytes(final ByteBuffer b)
    {
        // Consumes everything remaining in b and advances its position.
        final int bytesToCopy = b.remaining();
        ensureAvailableRoom(bytesToCopy);
        try
        {
            b.get(_data, _data_length, bytesToCopy);
        }
        catch (BufferUnderflowException ex)
        {
            /* bytesToCopy is b.remaining(), so an underflow is not expected here. */
            Debug.log.out("ByteArrayBuffer.readBytes() - This should not happen...: " + ex);
        }
        _data_length += bytesToCopy;
        return bytesToCopy;
    }

    public int readBytes(final ByteBuffer[]  b)
    {
        int bytesRead = 0;
        for (final ByteBuffer bb : b)
        {
            bytesRead+= readBytes(bb);
        }
        return bytesRead;
    }

    public byte removeByte()
    {
        if (_data_length == 0)
            throw new IllegalStateException("There are no bytes to remove.");
        --_data_length;
        return _data[_data_length];
    }

    public void removeBytes(final int quantity)
    {
       if (_data_length < quantity)
            throw new IllegalStateException("There are not enough bytes to remove.");
        // Only the length shrinks; the removed bytes stay in the array until overwritten.
        _data_length -= quantity;
    }
    /** Replaces the bytes from startingIndex for length bytes of replaceData.
     *   The buffer is only grown if replaceData.length > length.
     * @param startingIndex the location in the buffer to begin replacing
     * @param length the number of bytes to be replaced
     * @param replaceData the data that should replace the bytes at locations
     *   [startingIndex -> startingIndex + length)
     * @throws IllegalArgumentException if the range to be replaced
     *   cannot be serviced by this buffer.
     */
    public void replace(int startingIndex, int length, byte[] replaceData)
    {
        if (startingIndex  < 0)
        {
            throw new IllegalArgumentException("starting index MUST be >= 0");
        }

        if (startingIndex + length > _data_length)
        {
             throw new IllegalArgumentException("Cannot replace start=" + startingIndex + ", length=" + length + " in data that has length of " + _data_length );
        }
        // Example: replacing 2 bytes with 5 gives delta 3, so the tail after the replaced range
        // moves up 3 places and the length grows by 3.
        final int delta = replaceData.length - length;
        if (delta == 0)
        {
            ByteArrayUtils.replace(_data, startingIndex, length, replaceData);
            return;
        }
        // Room must exist before shifting up, or the moved tail would run past the array.
        if  (delta > 0)
            ensureAvailableRoom(delta);

        final boolean shrink = delta > 0;
        final int lastByteIndex = startingIndex + length;
        int bytesToMove = _data_length - lastByteIndex;
        if (shrink)
        {
            ByteArrayUtils.shiftRangeUp(_data, lastByteIndex, bytesToMove, delta);
        }
        else
        {
            ByteArrayUtils.shiftRangeDown(_data, lastByteIndex, bytesToMove, -delta);
        }
        ByteArrayUtils.replace(_data, startingIndex, replaceData.length, replaceData);
        _data_length += delta;
    }

	/** Checks if data can handle addBytes number of bytes to be added.
	 * If there is not enough room to store the number of bytes, the
	 * data field is resized so that it can store the new number of bytes.
	 *
     * @param addBytes the number of bytes to be added to this buffer.
     *   If addBytes <= 0, then nothing happens.
	 */
	public void ensureAvailableRoom(int addBytes)
    {
        if (addBytes <= 0)
            return;
        // Clamps _data_length to the array size before growing, so the copy in
        // ensureAvailableCapacity stays in bounds.
        final int oldLength = _data_length;

        if  (oldLength > getBufferSize())
            _data_length  = getBufferSize();
        ensureAvailableCapacity(_data_length + addBytes);
    }

    /**
     * Ensures that this instance can assume that the capacity of this instance is >= capacity.
     * If necessary, the capacity of this instance is expanded.
     * @param capacity
     */
    public void ensureAvailableCapacity(final int capacity)
    {
        // the array is released by compact() when the buffer is empty
        if  (_data == null)
            _data = new byte[0];
        if  (_data.length >= capacity)
            return;
        // Grows by the largest of half the current size, the shortfall and MINIMUM_INCREMENT.
        // Example: 1000 bytes needing 1200 grows to 1500, 100 needing 1000 grows to 1000, and an
        // empty array needing 1 grows to 100.
        int increment = _data.length / 2;
        if ( (_data.length + increment) < capacity)
            increment = capacity - _data.length;
        if (increment < MINIMUM_INCREMENT)
            increment = MINIMUM_INCREMENT;

        final byte[] newData = new byte[_data.length + increment];
        // Copies only the data, not the spare capacity.
        System.arraycopy(_data, 0, newData, 0, _data_length);
        _data = newData;
    }

    /** Ensures that the capacity of this buffer equals the current length of data stored
     *    in this buffer.  That is after this method - this.getBufferSize() == this.getDataLength()
     */
    public void compact()
    {
        if (_data_length == 0){
            // Releases the array. The next add allocates again, and peekByteArray returns null
            // until then.
            _data = null;
            return;
        }
        if (_data_length < _data.length)
            _data = ByteArrayUtils.copy(   _data, _data_length);
    }

    /** Clears the data in this buffer, keeping its capacity. */
    public void clear()
    {
        // The array and its old bytes are kept; only the length resets.
        _data_length = 0;
    }

	/**
	 *	Returns the bytes as a String
	 *
	 * @return the bytes as a String
	 */
	public String toString() {
        if (_data_length == 0)
            return "";
		// Decodes with the platform default charset.
		return new String(_data, 0, _data_length);
	}

}
