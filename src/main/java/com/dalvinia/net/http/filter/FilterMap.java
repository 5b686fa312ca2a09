package com.dalvinia.net.http.filter;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.MessageBody;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class contains all the known filter targets for a particular HTTP Message.
 */
public final class FilterMap
{
	/**
	 * @param message HTTP message to map filter rules for
	 * @param registry list of all HTTP Filters to be added to this map
	 * @throws InvalidFilterConfiguration when an invalid filter is encountered on the message
	 */
	public FilterMap(HttpMessage message, HttpFilterList registry)
		throws InvalidFilterConfiguration
	{
		// The message is stored before the registry check, so addTarget(HttpFilter) still works on
		// a map built with a null registry.
		_message = message;
		if (registry == null)
			return;
		TreeSet<FilterTarget> start_targets = null;
		TreeSet<FilterTarget> header_targets = null;
		TreeSet<FilterTarget> body_targets = null;
		MessageBody body = message.getBody();
		// With no body, the body length stays 0, so any body target of nonzero length fails the
		// bounds check.
		int body_length = 0;
		if (body != null)
			body_length = body.getLength();

		// First pass, find matches to mapFilter() for every filter
		for (int f=0; f<registry.size(); f++)
		{
			// get the next one from the list
			HttpFilter filter = registry.getFilter(f);
			// map this filter onto the message for resolution
			FilterTarget result = filter.mapFilter(message);
			// Filters that do not apply to this message return null and are skipped.
			if (result == null)
				continue;

			// Got it, now mark it in the TreeSet (specific to a certain segment)
			switch (result._filter.getMessageSegment())
			{
				// The segment comes from the target's own filter. Values outside 0 to 2 match no
				// case, and the target is dropped without error.
				case 0: // start line
					if (start_targets == null)
						start_targets = new TreeSet<FilterTarget>();
					addTarget(result, start_targets, message.getStartLine().getLengthWithLineTerminators());
					break;

				case 1: // headers
					if (header_targets == null)
						header_targets = new TreeSet<FilterTarget>();
					addTarget(result, header_targets, message.getHeaders().getLength());
					break;

				case 2: // body
					if (body_targets == null)
						body_targets = new TreeSet<FilterTarget>();
					addTarget(result, body_targets, body_length);
					break;
			}
		}

		// Store results in compact array/cache
		setTargets(0, start_targets);
		setTargets(1, header_targets);
		setTargets(2, body_targets);
	}


	/**
	 * An empty segment keeps a null slot, so getFilterTargets returns null rather than an empty
	 * array. Arrays come out in the set's sorted order, which the binary search in
	 * addTarget(HttpFilter) depends on.
	 */
	private void setTargets(int message_segment, SortedSet<FilterTarget> fl)
	{
		// optimize memory usage
		if (fl == null)
			return;
		FilterTarget[] targets = new FilterTarget[fl.size()];
		targets = fl.toArray(targets);
		_filter_targets[message_segment] = targets;
	}


	/**
	 * @param fl existing list of FilterTargets, which will be edited and NOT cloned
	 * @param segment_length the number of bytes long the segment we are looking at is
	 */
	private static void addTarget(FilterTarget target, SortedSet<FilterTarget> fl, int segment_length)
		throws InvalidFilterConfiguration
	{
		// A target must lie between the end of the preceding target and the start of the following
		// one, within 0 to segment_length. Touching is allowed: after a target at 10 of length 5,
		// a target at 15 passes and one at 14 fails.
		int filterable_start = 0;
		int filterable_end = segment_length;
		// Pull head set of the tree make sure the offsets of this
		// add are in a different spot.
		SortedSet<FilterTarget> headSet = fl.headSet(target);
		FilterTarget bad_target = null;
		if (!headSet.isEmpty())
		{
			bad_target = headSet.last();
			filterable_start = bad_target._offset + bad_target._length;
		}
		if (target._offset < filterable_start)
			InvalidFilterConfiguration.fail(target, bad_target);
		SortedSet<FilterTarget> tailSet = fl.tailSet(target);
		bad_target = null;
		if (!tailSet.isEmpty())
		{
			bad_target = tailSet.first();
			filterable_end = bad_target._offset;
		}
		if (filterable_end < target._offset + target._length)
			InvalidFilterConfiguration.fail(target, bad_target);
		// Add in sorted with the rest of the valid ones
		fl.add(target);
	}


	/**
	 * Returns the array of filter targets for this segment of the HTTP Message.
	 * No guarantees if the array is modifiable or not, although since it may be a live face
	 * to the original set of values it should NOT be changed.
	 *
	 * @param message_segment part of the message to find filters for (0 start line, 1 headers, 2 body)
	 * @return array of targets for filters - null if there are none
	 */
	public FilterTarget[] getFilterTargets(int message_segment)
	{
		// Indices outside 0 to 2 throw ArrayIndexOutOfBoundsException.
		return _filter_targets[message_segment];
	}


	/**
	 * Add another filter to this map of already mapped filters.  Resolution of filters
	 * can be done in any order, the map is sorted as used.
	 *
	 * @param filter the new filter to be added to the map
	 * @throws InvalidFilterConfiguration when the new map violates map rules
	 */
	public synchronized void addTarget(HttpFilter filter)
		throws InvalidFilterConfiguration
	{
		// This method and removeTarget are synchronized on the map. A filter that maps to nothing
		// on this message is ignored.
		FilterTarget target = filter.mapFilter(_message);
		if (target == null)
			return;
		int filterable_start = 0;
		int filterable_end;
		FilterTarget bad_target = null;
		int segment = filter.getMessageSegment();
		int insertion_point = 0;
		if (_filter_targets[segment] != null)
		{
			// According to documentation, for any miss the return value will be -(insertion-point + 1),
			// so the complement is the insertion point; a non-negative return value is a hit
			insertion_point = ~Arrays.binarySearch(_filter_targets[segment], target);
			// A target that compares equal to one already stored is skipped without any bounds
			// check.
			if (insertion_point < 0)
				return;  // already mapped
		}
		// Make sure the entry is not interfering with the one right before this one
		if (insertion_point > 0)
		{
			bad_target = _filter_targets[segment][insertion_point-1];
			filterable_start = bad_target._offset + bad_target._length;

		}
		if (target._offset < filterable_start)
			InvalidFilterConfiguration.fail(target, bad_target);
		// Now make sure the entry is not interfering with the one right after this one
		bad_target = null;
		// With no following target, the end of the segment becomes the upper bound.
		if (_filter_targets[segment] != null && insertion_point < _filter_targets[segment].length)
		{
			bad_target = _filter_targets[segment][insertion_point];
			filterable_end = bad_target._offset;
		}
		else
		{
			switch (segment)
			{
				case 0: // start line
					filterable_end = _message.getStartLine().getLengthWithLineTerminators();
					break;

				case 1: // headers
					filterable_end = _message.getHeaders().getLength();
					break;

				case 2: // body
					filterable_end = _message.getBodyLength();
					break;

				default:
					filterable_end = filterable_start;
					break;
			}
		}
		if (filterable_end < target._offset + target._length)
			InvalidFilterConfiguration.fail(target, bad_target);

		// The filter is valid! Move stuff over from one spot to to another
		if (_filter_targets[segment] == null)
			_filter_targets[segment] = new FilterTarget[] {target};
		else
		{
			// Inserting at the search point keeps the array sorted for later binary searches.
			_filter_targets[segment] = ArrayUtils.insert(_filter_targets[segment], target,
																		  insertion_point);
		}
	}


	/**
	 * Remove this filter from this message map (if it is found).
	 *
	 * @param filter the filter to remove from this map
	 * @return true if this filter was removed, or false if it was not found
	 */
	public synchronized boolean removeTarget(HttpFilter filter)
	{
		// Matching is by filter identity, and only the first target found for that filter is
		// removed.
		int segment = filter.getMessageSegment();
		FilterTarget[] filter_targets = _filter_targets[segment];
		if (filter_targets == null)
			return false;
		// Pretty simple - find it
		for (int i=0; i<filter_targets.length; i++)
		{
			if (filter_targets[i]._filter == filter)
			{
				// Got it - get rid of it
				if (filter_targets.length == 1)
					_filter_targets[segment] = null; // shrink array to nothing
				else  // move everything over here
					_filter_targets[segment] = ArrayUtils.removeIndex(filter_targets, i);
				return true;
			}
		}
		// no luck
		return false;
	}

	/**
	 * Array which contains all the optimized, finalized, set of filter targets.
	 * Outer array is indexed by the supported messages in an HTTP transaction.
	 * (fast)  direct access/modify/delete to specific position in inner array via array index
	 * (fast)  array iterator
	 * (slow)  search for filter position - use binary search to make it faster
	 * (slow)  plain add at any place in table
	 *         however add can be done OK with one or two array copies
	 */
	private final FilterTarget[][] _filter_targets = new FilterTarget[3][];
	/** The message associated with this filter map */
	private final HttpMessage _message;
};
