package com.dalvinia.coreole.protocols;

/**
 * Told by an AsynchronousChannel when written data is ready for the reader and when the writer
 * has closed the channel.
 */
public interface AsyncDataListener
{
	/**
	 * @param size the number of bytes in the block just written
	 * @param availableSize the total number of bytes written so far
	 */
	void dataBlockReady(int size, long availableSize);

	/**
	 * @param totalSize the total number of bytes written
	 */
	void dataStreamClosed(long totalSize);
}
