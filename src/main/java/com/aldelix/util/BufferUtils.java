package com.aldelix.util;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;

/**
 * Utility functions for all types of {@link Buffer}s, e.g. {@link ByteBuffer}s, {@link CharBuffer}s, etc.
 */
public class BufferUtils {
	/**
	 * Returns the number of sequential bytes remaining in all {@link Buffer}s.
	 */
	public static int measureRemainingSize(Buffer[] buffers) {
		// Sums remaining() over all buffers; an empty array gives 0. Positions are not changed.
		int remaining = 0;
		for (int idx = buffers.length - 1; idx >= 0; --idx)
			remaining += buffers[idx].remaining();
		return remaining;
	}

	/**
	 * Searches for the index of the first {@link Buffer} in the supplied array that has any remaining data.
	 *
	 * @param buffers The array of {@link Buffer}s to take a look at.
	 *
	 * @return Index of the first buffer with some remaining data. Otherwise, -1 if none are found.
	 */
	public static int indexOfFirstOccupiedBuffer(Buffer[] buffers) {
		for (int index = 0; index < buffers.length; ++index)
			if (buffers[index].hasRemaining())
				return index;
		return -1;
	}

	/**
	 * Searches for the last occurrence of a {@link Buffer} in the supplied array that has any remaining data.
	 *
	 * @param buffers The array of {@link Buffer}s to take a look at.
	 *
	 * @return Index of the last {@link ByteBuffer} with some remaining data. Otherwise, -1 if none are found.
	 */
	public static int indexOfLastOccupiedBuffer(Buffer[] buffers) {
		int index = buffers.length;
		while (--index >= 0 && !buffers[index].hasRemaining());
		return index;
	}

	/**
	 * Marks the supplied {@link Buffer}s to have this many total bytes less remaining.
	 *
	 * @param buffers A list of {@link Buffer}s with remaining data.
	 * @param skip    Total number of bytes to skip.
	 *
	 * @return The index of one past the last buffer set.
	 */
	public static int skipBeginning(Buffer[] buffers, int skip) {
		if (skip < 0)
			throw (new IllegalArgumentException("negative skip: " + skip));

		int skipped;
		// Fully used buffers get position = limit. The buffer where skip turns negative keeps its
		// last -skip bytes. Example: remaining {3, 5} and skip 4 drains the first, advances the
		// second by 1, and returns 1.
		for (skipped = 0; skipped < buffers.length; ++skipped) {
			Buffer buf = buffers[skipped];
			skip -= buf.remaining();
			if (skip < 0) {
				buf.position(buf.limit() + skip);
				break;
			}
			buf.position(buf.limit());
		}
		// Reached with skip > 0 only after every buffer is drained. Those buffers stay drained
		// when the exception is thrown.
		if (skip > 0)
			throw (new BufferUnderflowException());
		return skipped;
	}

	/**
	 * Marks the supplied {@link Buffer}s to have this many total bytes less remaining.
	 *
	 * @param buffers A list of {@link Buffer}s with remaining data.
	 * @param skip    Total number of bytes to drop.
	 *
	 * @return The number of buffers set.
	 */
	public static int skipEnd(Buffer[] buffers, int skip) {
		if (skip < 0)
			throw (new IllegalArgumentException("negative skip: " + skip));

		// Mirrors skipBeginning from the end, moving limits instead of positions. Example:
		// remaining {3, 5} and skip 6 empties the second, cuts the first to 2 bytes, and returns
		// 1.
		int bufindex = buffers.length;
		while (--bufindex >= 0) {
			Buffer buf = buffers[bufindex];
			skip -= buf.remaining();
			if (skip < 0) {
				buf.limit(buf.position() - skip);
				break;
			}
			buf.limit(buf.position());
		}
		if (skip > 0)
			throw (new BufferUnderflowException());
		return buffers.length - (bufindex + 1);
	}
}
