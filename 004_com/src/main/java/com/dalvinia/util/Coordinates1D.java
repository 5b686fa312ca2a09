/*
 * Range helpers for one-dimensional spans given as an offset and a length, where a span covers
 * offset up to but not including offset+length.
 */
package com.dalvinia.util;

import java.util.List;
import java.util.ListIterator;

public abstract class Coordinates1D
{
	/**
	 * Equal offsets count as an overlap even when a length is 0; otherwise one start must lie
	 * inside the other range. (0,5) and (4,2) overlap, but (0,4) and (4,2) do not.
	 */
	public static boolean doRangesOverlap(int offset1, int length1, int offset2, int length2)
	{
		if(offset1 == offset2)
			return true;

		if(doesRangeContainPoint(offset2,length2,offset1) || doesRangeContainPoint(offset1,length1,offset2))
			return true;
		return false;
	}

	public static boolean canRangeContainRange(int offset1, int length1, int offset2, int length2)
	{
		// From here length1 and length2 hold end positions. The ends are compared inclusively, so
		// an empty range sitting at the outer end still fits.
		length1 += offset1;
		length2 += offset2;
		return(offset1<=offset2 && offset2<=length1 && offset1<=length2 && length2<=length1);
	}

	public static void validateRangeContainsRange(int offset1, int length1, int offset2, int length2)
	{
		if(!canRangeContainRange(offset1,length1,offset2,length2))
			throw new IllegalArgumentException("Range [offset="+offset2+", length="+length2+", end="+(offset2+length2)+"] is out of bounds [offset="+offset1+", length="+length1+", end="+(offset1+length1)+"]");
	}

	public static boolean doesRangeContainPoint(int offset, int length, int point)
	{
		if(offset<=point && point<offset+length)
			return true;
		return false;
	}

	/**
	 * Walks regions in list order to find the first one whose end passes offset, or an empty
	 * region ending at offset when the query is empty too. It then extends the match while the
	 * following regions start before the query end. It returns their index range, or an empty
	 * range at the list end when nothing matches.
	 */
	public static <R extends Region> ConflictListRegion<R> findConflicts(
		int offset, int length,
		List<R> regions)
	{
		int conflict_region_end;

		ListIterator<R> li = regions.listIterator();
		while(li.hasNext())
		{
			R r = li.next();

			if((r.getEnd()==offset && length==0 && r.getLength()==0)
					|| r.getEnd() > offset)
			{
				int conflict_start = li.previousIndex();
				conflict_region_end = offset+length;

				// A region starting exactly at the query end joins only when both it and the query
				// have zero length.
				while(r.getOffset() <= conflict_region_end
						&& (r.getOffset() != conflict_region_end
								|| (length<=0
									&& r.getLength()<=0)))
				{
					if(!li.hasNext())
						return ConflictListRegion.create(
							conflict_start, li.nextIndex(),
							regions);

					r = li.next();
				}

				return ConflictListRegion.create(conflict_start,li.previousIndex(),regions);
			}
		}

		int end = li.nextIndex();
		return ConflictListRegion.create(end,end,regions);
	}
}
