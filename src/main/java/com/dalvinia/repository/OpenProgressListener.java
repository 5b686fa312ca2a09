package com.dalvinia.repository;

import java.io.IOException;

/**
 * Told of the progress of the repository opens in hand.
 */
public interface OpenProgressListener
{
	/** @param current the opens finished, of total requested */
	void fileProgress(int current, int total);

	/** @param bytes_read the bytes of the current file read, of total_bytes */
	void openBytesProgress(int bytes_read, long total_bytes);

	void fileError(Repository repository, IOException error);
}
