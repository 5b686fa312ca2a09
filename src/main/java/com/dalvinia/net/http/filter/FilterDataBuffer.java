package com.dalvinia.net.http.filter;

/**
 * Intermediate buffer to record into and playback from data filtered from a sample recording.
 * Simplifies storage of recorded/filtered dynamic sections.
 */
public class FilterDataBuffer 
	{
	/**
	 * Three segments (start-line, headers, body), each sized for 10 blocks up front.
	 */
	public FilterDataBuffer()
		{
		for (int i = 0; i < _data.length; i++)
			_data[i] = new byte[10][];
		}



	/**
	 * Retrieve data.
	 * @param segment	code of the message segment to access. See <code>HttpFilter</code> constants.
	 * @param index		# of block of data within that segment
	 */
	public byte[] getData(int segment, int index)
		{
		// An out-of-range segment or index, or a slot never set, gives null rather than an
		// exception.
		try { return _data[segment][index]; }
		catch (ArrayIndexOutOfBoundsException e) { return null; }
		}



	/**
	 * Store data.
	 * @param segment	code of the message segment to access. See <code>HttpFilter</code> constants.
	 * @param index		# of block of data within that segment
	 * @param data		data to store
	 */
	public void setData(int segment, int index, byte[] data)
		{
		// Only the index grows on demand; an out-of-range segment still throws.
		if (index >= _data[segment].length)
			enlargeSegment(segment, index);

		_data[segment][index] = data;
		}



	private void enlargeSegment(int segment, int index)
		{
		// Leaves two spare slots past the requested index; index 10 gives a length of 13.
		byte[][] new_segment = new byte[index + 3][];
		System.arraycopy(_data[segment], 0, new_segment, 0, _data[segment].length);
		_data[segment] = new_segment;
		}



	//
	// ---------------------------------------------------------
	//
	/**
	 * _data[<b>segment</b>][<b>filter_index</b>]
	 */
	private byte[][][] _data = new byte[3][][];
	}
