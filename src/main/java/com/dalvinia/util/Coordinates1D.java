package com.dalvinia.util;

import java.util.List;
import java.util.ListIterator;

public abstract class Coordinates1D
{
	/**
	 * Ranges are half-open [offset, offset+length). Equal offsets always overlap, even with zero
	 * length. (3,2) and (5,1) don't overlap.
	 */
	public static boolean doRangesOverlap(final int offset1, final int length1, final int offset2,
			final int length2)
	{
		// special case for zero-length ranges - can't use doesRangeContainPoint below
		if (offset1 == offset2)
		{
			return true;
		}
		return doesRangeContainPoint(offset2, length2, offset1) || doesRangeContainPoint(offset1, length1, offset2);
	}
	
	/**
	 * @return true iff [offset1;offset1+length1] contains [offset2;offset2+length2]
	 */
	public static boolean canRangeContainRange(final int offset1, int length1, final int offset2, int length2)
	{
		// The lengths are reused as end positions. Ends are inclusive here, so [0,10] contains the
		// empty range at 10.
		length1 += offset1;
		length2 += offset2;
		return offset1 <= offset2 && offset2 <= length1 && offset1 <= length2 && length2 <= length1;
	}
	
	public static void validateRangeContainsRange(final int offset1, final int length1, final int offset2,
			final int length2)
	{
		if (!canRangeContainRange(offset1, length1, offset2, length2))
		{
			throw new IllegalArgumentException("Range [" + offset2 + " : " + length2 + ']' + " is out of bounds" + " ["
					+ offset1 + " : " + length1 + ']');
		}
	}
	
	public static boolean doesRangeContainPoint(final int offset, final int length, final int point)
	{
		return offset <= point && point < offset + length;
	}
	
	/**
	 * Locate conflicts for a new region among already-set regions.
	 * if regions is empty and also length == 0, then the ConflictListRegion will have _conflict_start
	 * equaling _conflict_end and will be a view of the "entire list"
	 * @param offset
	 * @param length
	 * @param regions - must be in ascending offset order, which implies no embedded regions
	 * @return range of conflicting regions, maybe empty
	 */
	public static <R extends Region> ConflictListRegion<R> findConflicts(final int offset, final int length,
			final List<R> regions)
	{
		final ListIterator<R> li = regions.listIterator();
		while (li.hasNext())
		{
			final R r = li.next();
			// Skips regions ending at or before offset. The exception is an empty region ending
			// exactly at the offset of an empty new range, because coincident empty ranges
			// conflict.
			if (r.getEnd() != offset || length != 0 || r.getLength() != 0)
			{
				if (r.getEnd() <= offset)
				{
					continue;
				}
			}
			// r is the first candidate; the range ends at the first region that starts past the new region
			final int conflict_start = li.previousIndex();
			final int conflict_region_end = offset + length;
			R next_conflict = r;
			for (;;)
			{
				// Stops at the first region starting after the new range's end, or exactly at it
				// unless both are empty. For (5,3), a region at 8 of length 2 does not conflict.
				if (next_conflict.getOffset() > conflict_region_end
						|| next_conflict.getOffset() == conflict_region_end
						&& (length > 0 || next_conflict.getLength() > 0))
				{
					// previousIndex is the index of next_conflict itself, so it is excluded as the
					// exclusive end.
					return ConflictListRegion.create(conflict_start, li.previousIndex(), regions);
				}
				if (!li.hasNext())
				{
					return ConflictListRegion.create(conflict_start, li.nextIndex(), regions);
				}
				next_conflict = li.next();
			}
		}
		// No conflict: an empty range at the end of the list, which is the insertion point.
		final int end = li.nextIndex();
		return ConflictListRegion.create(end, end, regions);
	}
}
