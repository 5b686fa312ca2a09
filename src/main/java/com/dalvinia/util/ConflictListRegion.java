package com.dalvinia.util;

import java.util.List;

/**
 * Utility for working with "view" regions of lists in order to test for membership of regions within
 * regions.
 */
public abstract class ConflictListRegion<R extends Region>
{
	/**
	 * Half-open index range [_conflict_start, _conflict_end) into the region list.
	 */
	public final int _conflict_start;
	public final int _conflict_end;
	
	protected ConflictListRegion(final int conflict_start, final int conflict_end)
	{
		_conflict_start = conflict_start;
		_conflict_end = conflict_end;
	}
	
	/**
	 * @return the contiguous (sub)list of all conflicting regions
	 */
	public abstract List<R> getConflicts();
	
	public int size()
	{
		return _conflict_end - _conflict_start;
	}
	
	public boolean isEmpty()
	{
		return _conflict_start == _conflict_end;
	}
	
	public static <R extends Region> ConflictListRegion<R> create(final int start, final int end,
			final List<R> regions)
	{
		// A subList view, so it reflects later changes to regions. Structural changes to regions
		// leave it undefined.
		final List<R> conflicts = regions.subList(start, end);
		return new ConflictListRegion<R>(start, end)
		{
			@Override
			public List<R> getConflicts()
			{
				return conflicts;
			}
		};
	}
}
