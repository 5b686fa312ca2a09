/*
 * Describes a half-open index range [start, end) into a list of regions, and the regions within
 * it.
 */
package com.dalvinia.util;

import java.util.List;

public abstract class ConflictListRegion<R extends Region>
{
	public final int _conflict_start;

	public final int _conflict_end;

	protected ConflictListRegion(int conflict_start, int conflict_end)
	{
		_conflict_start = conflict_start;
		_conflict_end = conflict_end;
	}

	public abstract List<R> getConflicts();

	public int size()
	{
		return _conflict_end - _conflict_start;
	}

	public boolean isEmpty()
	{
		if(_conflict_start == _conflict_end)
			return true;

		return false;
	}

	public static <R extends Region> ConflictListRegion<R> create(int start, int end, List<R> regions)
	{
		// subList is a view backed by regions, so later changes to that list show through, and a
		// structural change makes the view invalid.
		final List<R> conflicts = regions.subList(start,end);

		return new ConflictListRegion<R>(start,end)
		{
			@Override
			public List<R> getConflicts()
			{
				return conflicts;
			}
		};
	}
}
