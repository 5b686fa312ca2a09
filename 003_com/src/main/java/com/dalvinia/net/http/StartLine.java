package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

/**
 * Base class for the request and response startlines.
 * </p>All lines are stored in a byte buffer, but subclasses are responsible for
 * parsing and correlating this to the correct RequestLine or StatusLine
 * values.  Subclasses should override dataUpdated(), which is called whenever
 * the underlying data changes, so that parsed values can be re-calculated.
 *
 * Thread Safety:
 * <ul>
 *   <li>Methods are not synchronized and should be considered
 *   to have unspecified and undefined behavior if invoked by multiple threads without
 *   outside synchronization introduced by the caller.
 *   </li>
 * </ul>
 */
public abstract class StartLine implements Serializable, Cloneable {
	/**
	 * setBytes calls the abstract dataUpdated() from this constructor. That runs before subclass
	 * field initializers, so overrides must not depend on subclass fields being set yet.
	 */
	public StartLine(byte[] baseBuffer) {
		setBytes(baseBuffer);
	}

	public StartLine(byte[] baseBuffer, int length) {
		setBytes(baseBuffer, length);
	}

	/**
	 * clears the contents of the line
	 */
	public void clear()
	{
		// The buffer object is kept and emptied, and isCleared() relies on its length being 0.
		_data_buffer.clear();
		dataUpdated();
	}

	/**
	 * Detect if {@link #clear()} method has been executed previously resulting in a 0 length buffer.
	 */
	public boolean isCleared(){
		// A line with no buffer counts as cleared, the same as an empty one.
		if(_data_buffer == null || _data_buffer.getDataLength() == 0){
			return true;
		}
		return false;
	}

	/**
	 * Returns the byte buffer for this start line.
	 * </p>This is a lower level access API and its direct use is discouraged.
	 * @return the byte buffer for this start line.
	 */
	public byte[] peekBytes()	{ return _data_buffer.peekByteArray(); }

	/**
	 * Returns the length of the bytes of this start line.
	 * @return the length of the start line data within the byte buffer.
	 */
	public int getLength() { return _data_buffer.getDataLength(); }

	/**
	 * Clones StartLine to a new buffer
	 * @see java.lang.Object#clone()
	 */
	@Override
	protected abstract Object clone() throws CloneNotSupportedException;

	/**
	 * print the startline as a string
	 */
	public String toString() {
		int i = _data_buffer.getDataLength();

		// ignore tailing \r and \n
		while(i > 0 && ((_data_buffer.getByte(i - 1) == '\r') || (_data_buffer.getByte(i - 1) == '\n'))) {
			i--;
		}
		return new String(_data_buffer.peekByteArray(), 0, i);
	}

	/**
	 * Returns if {@code second} is equal to {@code first}.
	 * </p>Checks for class type equality as well as byte by byte equality of the underlying byte array buffer.
	 * @param first
	 * @param second
	 * @return true if both are null, or if {@code second} is an instance of the same class type as {@code first}
	 * and has equivalent byte contents as {@code first}.
	 */
	public static boolean isEqual(StartLine first, StartLine second){
		if(first == null){
			return second == null;
		}else if(second == null){
			return false;
		}

		// Lines of different subclasses are never equal, even when their bytes match.
		if(first.getClass() != second.getClass()){
			return false;
		}

		// Only the bytes within each data length are compared, not any spare capacity in the
		// arrays.
		return ByteArrayUtils.equals(first.peekBytes(), 0, first.getLength(),
										second.peekBytes(), 0, second.getLength());
	}

	/**
	 * Set the byte buffer for this StartLine.  Subclasses override dataUpdated() so that any
	 * parsing of the data is refreshed.
	 *
	 * @param data		new buffer array to use
	 * @see #dataUpdated
	 */
	public void setBytes(byte[] data)
	{
		// The constructor creates the buffer. Later calls rewrap the same buffer object instead of
		// replacing it.
		if(_data_buffer == null){
			_data_buffer = new ByteArrayBuffer(data);
		}else{
			_data_buffer.wrap(data);
		}
		// Any new content marks the line dirty, whatever the subclass dataUpdated() does.
		_dirty_flag = true;
		dataUpdated();
	}

	/**
	 * Set the byte buffer for this StartLine.  Subclasses override dataUpdated() so that any
	 * parsing of the data is refreshed.
	 *
	 * @param newData	new buffer array to use
	 * @param length	length of the new buffer array.
	 * @see #dataUpdated
	 */
	public void setBytes(byte[] newData, int length)
	{
		if(_data_buffer == null){
			_data_buffer = new ByteArrayBuffer(newData, length);
		}else{
			_data_buffer.wrap(newData, length);
		}
		_dirty_flag = true;
		dataUpdated();
	}
	
	/**
	 * Updates the given byte range with the data from the newValue array.
	 * @param offset
	 * @param length
	 * @param newValue the byte[] to update this array with.
	 */
	protected void updateBytes(int offset, int length, byte[] newValue)
	{
		// The replacement may differ in length from the range it replaces, so parsed positions are
		// rebuilt through dataUpdated().
		_data_buffer.replace(offset, length, newValue);
		_dirty_flag = true;
		dataUpdated();
	}

	/**
	 * Indicates whether the data of this start line has changed since the dirty flag was last cleared.
	 */
	protected boolean isDirty() {
		return _dirty_flag;
	}

	public void clearDirtyFlag() {
		// The flag stays clear until the next setBytes, updateBytes, or a subclass dataUpdated()
		// that sets it.
		_dirty_flag = false;
	}

	public abstract BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField();

	/*
	 * Subclass RequestLine/StatusLine override this method so that any set/updates
	 * which alter the data can force a dataUpdated() event...subclasses will override
	 * dataUpdated() to allow lazy-eval/reparsing of the stored data...
	 */
	public abstract void dataUpdated();

	/**
	 * Returns the raw associated version in string format from which representation this start line was read from.
	 * @return the raw version string.
	 */
	public String getVersionString(){
		// Null when no version could be parsed from the line.
		String result = null;

		HttpVersion version = getVersion();

		if(version != null){
			result = version.getName();
		}

		return result;
	}

	/**
	 * Returns the parsed structured version object representing the version associated with this start line
	 * 
	 * @return the version associated with this start line.
	 */
	public abstract HttpVersion getVersion();

	/*
	 * instance variables
	 */
	protected ByteArrayBuffer _data_buffer;

	/**
	 * dirty flag is set to indicate that the data has been changed
	 */
	protected boolean	_dirty_flag = true;

	static final long serialVersionUID = 7696655496658781113L;
}
