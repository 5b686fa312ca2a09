package com.dalvinia.blockdata;

import com.aldelix.io.InputStreamProvider;

import java.io.Serializable;

/**
 * A block of data, held in memory or elsewhere, that can be read any number of times and sent to
 * another process.
 */
public interface DataBlock extends InputStreamProvider, Serializable
{
	/** The number of bytes a stream from {@link #getInputStream()} yields. */
	int getInputLength();

	/**
	 * Returns a block with the same data that holds no more memory than it needs; it may be this
	 * block.
	 */
	DataBlock compact();
}
