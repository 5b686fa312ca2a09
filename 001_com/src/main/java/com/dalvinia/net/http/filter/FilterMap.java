/*
 * Builds, for one HTTP message, a list per segment of the byte ranges that filters will rewrite.
 * Each list is sorted by offset and its ranges do not overlap. The constructor asks each filter in
 * the list to map itself onto the message and groups the targets by segment code (0 start line, 1
 * headers, 2 body) into sorted sets. It checks each target against its neighbours and the segment
 * length, then turns each set into an array. The synchronized addTarget and removeTarget later
 * edit those arrays directly, and getFilterTargets hands them out by segment index.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Mapping between target message and filtration targets present in it.
 * This data allows to quickly locate places that need filtration.
 * One object can streamline processing of multiple message/filter pairs.
 */
public final class FilterMap
	{
	/**
	 * A null filter list leaves every segment without targets, so getFilterTargets returns null
	 * for all three.
	 */
	public FilterMap(HttpMessage message, HttpFilterList filters) throws InvalidFilterConfiguration
		{
		_message = message;
		if (filters == null)
			return;

		// The sets are created lazily, so a segment that no filter maps to stays null rather than
		// holding an empty array.
		TreeSet<FilterTarget> start_filters = null, header_filters = null, body_filters = null;

		MessageBody body = message.getBody();
		int body_length = 0;
		if (body != null)
			body_length = body.getLength();

		for (int i = 0; i < filters.size(); i++)
			{
			HttpFilter filter = filters.getFilter(i);
			FilterTarget target = filter.mapFilter(message);
			// A filter that finds nothing to change in this message returns null and is skipped.
			if (target == null)
				continue;

			// Segment codes other than 0, 1 and 2 match no case, so such targets are dropped
			// without notice.
			switch (target._filter.getMessageSegment())
				{
				case 0:
					if (start_filters == null)
						start_filters = new TreeSet<FilterTarget>();
					addTarget(target, start_filters, message.getStartLine().getLengthWithLineTerminators());
					break;

				case 1:
					if (header_filters == null)
						header_filters = new TreeSet<FilterTarget>();
					addTarget(target, header_filters, message.getHeaders().getLength());
					break;

				case 2:
					if (body_filters == null)
						body_filters = new TreeSet<FilterTarget>();
					addTarget(target, body_filters, body_length);
					break;
				}
			}

		setTargets(0, start_filters);
		setTargets(1, header_filters);
		setTargets(2, body_filters);
		}



	private void setTargets(int segment, SortedSet<FilterTarget> targets)
		{
		if (targets == null)
			return;

		FilterTarget[] result = new FilterTarget[ targets.size() ]; 
		result = targets.toArray(result);
		_filter_targets[segment] = result;
		}



	private static void addTarget(FilterTarget target, SortedSet<FilterTarget> existing, int segment_length)
		throws InvalidFilterConfiguration
		{
		// check if start position is legit
		int filterable_start = 0, filterable_end = segment_length;
		// headSet holds the targets ordered before this one; its last element is the left
		// neighbour, and the new target may not start before that neighbour ends. Example: a
		// neighbour at offset 5 with length 3 ends at 8, so a target at offset 7 is passed to
		// fail.
		SortedSet<FilterTarget> subset = existing.headSet( target );

		FilterTarget conflicted = null;

		if (!subset.isEmpty())
			{
			conflicted = subset.last();
			filterable_start = conflicted._offset + conflicted._length;
			}
		if (target._offset < filterable_start)
			{ // it isn't
			InvalidFilterConfiguration.fail( target, conflicted );
			}

		// check if end position is legit
		subset = existing.tailSet( target );

		conflicted = null;
		if (!subset.isEmpty())
			{
			conflicted = subset.first(); 
			// The right neighbour's start, or the segment length when there is no neighbour, is
			// the furthest the new target may reach.
			filterable_end = conflicted._offset;
			}
		if (filterable_end < target._offset + target._length)
			{ // it isn't
			InvalidFilterConfiguration.fail( target, conflicted );
			}

		existing.add( target );
		}



	public FilterTarget[] getFilterTargets(int segment)
		{
		return _filter_targets[segment];
		}



	public synchronized void addTarget(HttpFilter filter) throws InvalidFilterConfiguration
		{
		FilterTarget target = filter.mapFilter( _message );
		if (target == null)
			return;

		FilterTarget conflict = null;

		int segment = filter.getMessageSegment();

		int insertion = 0;
		if (_filter_targets[segment] != null)
			{
			// find insertion point
			insertion = ~Arrays.binarySearch( _filter_targets[segment], target );
			// Arrays.binarySearch returns the index on a hit and minus the insertion point minus
			// one on a miss, so the complement above is negative only on a hit. Example: a miss
			// between entries 1 and 2 returns -3, and ~(-3) is 2.
			if (insertion < 0)
				{ // this target is already present
				return;
				}
			}

		// check if start position is legit
		int region_limit = 0;

		if (insertion > 0)
			{ // check filter to its left
			conflict = _filter_targets[segment][insertion - 1];
			region_limit = conflict._offset + conflict._length;
			}
		// this order (start before end) is important for targets of zero lengths -- they come _before_ their neighbors

		// check if the beginning of target is legal
		if (target._offset < region_limit)
			InvalidFilterConfiguration.fail( target, conflict );

		conflict = null;
		if (_filter_targets[segment] != null
			&& insertion < _filter_targets[segment].length)
			{
			conflict = _filter_targets[segment][insertion];
			region_limit = conflict._offset;
			}
		else
			{
			// With no right neighbour, the end of the segment bounds the target, measured the same
			// way the constructor measures it.
			switch (segment)
				{
				case 0: region_limit = _message.getStartLine().getLengthWithLineTerminators(); break;
				case 1: region_limit = _message.getHeaders().getLength(); break;
				case 2: region_limit = _message.getBodyLength(); break;
				}
			}

		// check if end position is legit
		if (region_limit < target._offset + target._length)
			InvalidFilterConfiguration.fail( target, conflict );

		if (_filter_targets[segment] == null)
			_filter_targets[segment] = new FilterTarget[] { target };
		else
			_filter_targets[segment] = (FilterTarget[]) ArrayUtils.insert( _filter_targets[segment], target, insertion );
		}



	public synchronized boolean removeTarget(HttpFilter filter)
		{
		int segment = filter.getMessageSegment();

		FilterTarget[] targets = _filter_targets[segment];

		if (targets != null)
			for (int idx = 0; idx < targets.length; idx++)
				{
				// Filters are matched by identity, and only the first target found for the filter
				// is removed.
				if (targets[idx]._filter == filter)
					{
					// An emptied segment goes back to null, matching what the constructor leaves
					// for segments without targets.
					if (targets.length == 1)
						_filter_targets[segment] = null;
					else
						_filter_targets[segment] = (FilterTarget[]) ArrayUtils.removeIndex( targets, idx );

					return true;
					}
				}

		return false;
		}



	//
	// ---------------------------------------------------------
	//
	/** _filter_targets[segment][offset-oriented-index] */
	private final FilterTarget[][] _filter_targets = new FilterTarget[3][];

	private final HttpMessage _message;
	}
