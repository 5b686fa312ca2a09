package com.aldelix.io;

/**
 * Told as a stream is read, see {@link ProgressInputStream}.
 */
public interface InputProgressListener
{
	/**
	 * @param bytes_read the bytes read since the last call
	 * @param total_bytes_read the bytes read from the stream so far
	 */
	void bytesRead(int bytes_read, int total_bytes_read);
}
