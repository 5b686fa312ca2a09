package com.dalvinia.util;

/**
 * A range of positions in a sequence: from its offset, for its length, up to (not including) its
 * end.
 */
public interface Region
{
	int getOffset();

	int getLength();

	/** offset + length */
	int getEnd();
}
