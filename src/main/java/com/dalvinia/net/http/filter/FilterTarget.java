package com.dalvinia.net.http.filter;

/**
 * Working data for location of a filter within a message.
 */
public class FilterTarget implements Comparable<FilterTarget>
	{
	/**
	 * Every target takes the next value of a shared counter; that sort ID orders targets that
	 * share an offset.
	 */
	public FilterTarget()
		{
		synchronized (this.getClass())
			{
			_sort_id = NEXT_ID++;
			}
		}



	/**
	 * Compare targets by their starting offset; targets at the same offset are ordered by sort ID.
	 * This can work b/c targets are not allowed to overlap.
	 */
	public int compareTo(FilterTarget other)
		{
		// Offsets sort first; this ordering is only consistent because FilterMap rejects
		// overlapping targets.
		int diff = _offset - other._offset;

		if (diff == 0)
			{
			// handle case of empty targets at same position
			// binary search doesn't work otherwise
			diff = _sort_id - other._sort_id;

			// Distinct targets that compare equal would collapse into one in a sorted set and
			// break binarySearch.
			if (diff == 0 && this != other)
				{ // very much not cool: two dynamic sections with the same sort ID !!!
				throw new IllegalArgumentException( "FilterTarget.compare: two targets with the same _sort_id!" );
				}
			}

		return diff;
		}



	private static int NEXT_ID = 0;
	//
	// -----------------------------------------------
	//

	/** what filter to use */
	public HttpFilter _filter;

	/** where the area starts at */
	public int _offset;

	/** length of the area */
	public int _length;

	/** sort ID of this dynamic section; used only in <code>compareTo()</code> */
	private int _sort_id;
	}
