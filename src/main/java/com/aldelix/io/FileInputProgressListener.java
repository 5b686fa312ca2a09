package com.aldelix.io;

/**
 * Told as a file of known size is read.
 */
public interface FileInputProgressListener
{
	/**
	 * @param bytes_read the bytes read since the last call
	 * @param total_bytes_read the bytes of the file read so far
	 * @param total_bytes the size of the file
	 */
	void bytesRead(int bytes_read, int total_bytes_read, long total_bytes);
}
