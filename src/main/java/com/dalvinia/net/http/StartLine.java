package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

public abstract class StartLine implements Serializable, Cloneable
{
	/**
	 * setBytes calls the abstract dataUpdated, so a subclass implementation runs before the
	 * subclass's own fields and constructor body are initialized.
	 */
	public StartLine(byte[] buffer) {
		setBytes(buffer);
	}


	public StartLine(byte[] buffer, int length) {
		setBytes(buffer, length);
	}
	
	static final long serialVersionUID = 7696655496658781113L;

	public void clear() {
		_data_buffer.clear();
		dataUpdated();
	}
	
	public boolean isCleared() {
		// A buffer that was never created counts as cleared, the same as one of zero length.
		if(null != _data_buffer) {
			if(0 != _data_buffer.getDataLength()) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Get all the bytes that actually make up the start line (including CR/LF).
	 *
	 */
	public ByteArrayBuffer getBytesWithLineTerminators() {
		return new ByteArrayBuffer(peekBytes(), getLengthWithLineTerminators());
	}


	/**
	 * Get a reference to the HttpStartLine's bytes.  This method exists purely to
	 * save the cost of instantiating / cloning a new byte array.  Use with caution!
	 *
	 */
	public byte[] peekBytes() {
		return _data_buffer.peekByteArray();
	}


	public int getLengthWithLineTerminators() {
		return _data_buffer.getDataLength();
	}

	/** The length of the start-line bytes, line terminators included. */
	public int getLength() {
		return getLengthWithLineTerminators();
	}


	private int getLengthWithoutLineTerminators() {
		// Strips any trailing run of CR and LF bytes. For example, "GET / HTTP/1.1\r\n" is 16
		// bytes long with terminators and 14 without.
		int len = _data_buffer.getDataLength();
		while(len > 0 && (_data_buffer.getByte(len-1) == '\r' /*13*/ ||
			  _data_buffer.getByte(len-1) == '\n' /*10*/)) len--;
		return len;
	}


	public ByteArrayBuffer getBytesWithoutLineTerminators() {
		return new ByteArrayBuffer(_data_buffer.peekByteArray(), getLengthWithoutLineTerminators());
	}




	/**
	 * @return A new string representing the start line with no terminators (CR/LF).
	 *
	 */
	public String toString() {
		// Decoded with the platform default charset.
		return new String(_data_buffer.peekByteArray(), 0, getLengthWithoutLineTerminators());
	}




	/**
	 * Verifies that one start line object is equivalent to another.
	 *
	 * @return True if objects are equal and false if otherwise.
	 */
	public static boolean isEqual(StartLine startline1, StartLine startline2)
	{
		if(null == startline1) {
			// Two nulls are equal; one null is not.
			return null == startline2;
		}
		else if(null == startline2) {
			return false;
		}

		// start lines of different types are never equal
		if(startline1.getClass() != startline2.getClass()) {
			return false;
		}

		// compare the raw bytes
		if(!ByteArrayUtils.equals(startline1.peekBytes(), 0, startline1.getLengthWithLineTerminators(),
				startline2.peekBytes(), 0, startline2.getLengthWithLineTerminators())) {
			return false;
		}

		return true;
	}


	/**
	 * Stores the start line bytes.
	 *
	 */
	public void setBytes(byte[] start_line) {
		// The first call creates the buffer and later calls rewrap it. Both paths mark the line
		// dirty and notify the subclass.
		if(null == _data_buffer) {
			_data_buffer = new ByteArrayBuffer(start_line);
		}
		else {
			_data_buffer.wrap(start_line);
		}
		_dirty_flag = true;
		dataUpdated();
	}

	public void setBytes(byte[] start_line, int length) {
		if(null == _data_buffer) {
			_data_buffer = new ByteArrayBuffer(start_line, length);
		}
		else {
			_data_buffer.wrap(start_line, length);
		}
		_dirty_flag = true;
		dataUpdated();
	}


	/**
	 * This method is an internal method to update the contents of a start line.
	 *
	 * @param offset The starting index of the start_line where the replacement occurs.
	 *
	 * @param length The length of the replacement. (Should be same as the length of replacement_bytes)
	 *
	 * @param replacement_bytes The replacement bytes.
	 */
	protected void updateBytes(int offset, int length, byte[] replacement_bytes)
	{
		_data_buffer.replace(offset, length, replacement_bytes);

		// Any edit marks the line dirty and lets the subclass re-parse.
		_dirty_flag = true;
		dataUpdated();
	}
	
	public abstract void dataUpdated();

	protected boolean isDirty() {
		return _dirty_flag;
	}

	public void clearDirtyFlag() {
		_dirty_flag = false;
	}

	public String getVersionString()
	{
		String result = null;
		HttpVersion ver = getVersion();
		if ( ver != null ) {
			result = ver.getName();
		}
		return result;
	}

	public abstract HttpVersion getVersion();
	
	protected abstract Object clone() throws CloneNotSupportedException;
	
	public abstract BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField();

	protected ByteArrayBuffer _data_buffer;
	/**
	 * Starts true, so a new start line is dirty until clearDirtyFlag is called.
	 */
	protected boolean _dirty_flag = true;

}
