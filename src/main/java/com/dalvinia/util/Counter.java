package com.dalvinia.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe tally. Null elements aren't accepted, because ConcurrentHashMap throws
 * NullPointerException for a null key.
 */
public class Counter<E>
{
	/**
	 * @return the new count for element
	 * @see #getCount(Object)
	 */
	public int count(final E element)
	{
		// A plain get avoids allocating a counter when one exists. If another thread inserts
		// first, putIfAbsent returns that counter and it is incremented, so no count is lost.
		AtomicInteger existing = _counted.get(element);
		if (existing == null)
		{
			existing = _counted.putIfAbsent(element, new AtomicInteger(1));
			if (existing == null)
			{
				return 1;
			}
		}
		return existing.incrementAndGet();
	}
	
	/**
	 * @return the number of times element was counted, or zero if it's never been counted
	 * @see #count(Object)
	 * @see #clear()
	 */
	public int getCount(final E element)
	{
		final AtomicInteger count = _counted.get(element);
		if (count == null)
		{
			return 0;
		}
		return count.get();
	}
	
	/**
	 * @return the elements that got counted
	 */
	public Set<E> getCountedElements()
	{
		// A live view: removing an element from it also drops its count.
		return _counted.keySet();
	}
	
	/**
	 * @return the Object(s) counted the most number of times (this can be an empty set)
	 */
	public Set<E> getMaximums()
	{
		// Starting at MIN_VALUE lets the first entry set the level. All elements tied at the top
		// are returned, and an empty counter gives an empty set.
		int value = Integer.MIN_VALUE;
		final Set<E> result = new HashSet<E>();
		for (final Map.Entry<E, AtomicInteger> me : _counted.entrySet())
		{
			final int v = me.getValue().get();
			if (v < value)
			{
				continue;
			}
			if (v > value)
			{
				result.clear();
				value = v;
			}
			result.add(me.getKey());
		}
		return result;
	}
	
	/**
	 * @return the one the Object counted the most number of times, chosen more or less arbitrarily or null if
	 *         this counter is empty
	 */
	public E pickMaximum()
	{
		// Strict > keeps the first element seen among ties. Concurrent updates can change counts
		// during the scan.
		final Iterator<Map.Entry<E, AtomicInteger>> it = _counted.entrySet().iterator();
		if (!it.hasNext())
		{
			return null;
		}
		Map.Entry<E, AtomicInteger> picked = it.next();
		while (it.hasNext())
		{
			final Map.Entry<E, AtomicInteger> next = it.next();
			if (next.getValue().get() > picked.getValue().get())
			{
				picked = next;
			}
		}
		return picked.getKey();
	}
	
	/**
	 * Ranks all of the elements for this Counter from most number of counts to least count (most count is index
	 * 0 and least count is the last index)
	 * @return the elements that were counted in descending order of number of times they were counted, tiebreaks
	 * are arbitrary at the current time
	 */
	public List<E> rankElements()
	{
		final List<E> results = new ArrayList<E>(_counted.size());
		// Highest count first. Within one count, order follows map iteration.
		for (final Collection<E> bucket : getCounts().descendingMap().values())
		{
			results.addAll(bucket);
		}
		return results;
	}
	
	/**
	 * @return a map of the tallies, with keys being the count (i.e. the number of times objects were counted)
	 * and the values being the objects with that number of counts. Note that this is a SNAPSHOT.
	 */
	public NavigableMap<Integer, Set<E>> getCounts()
	{
		// Counts are read one by one, so concurrent updates may give a mix of before and after
		// values.
		final NavigableMap<Integer, Set<E>> counts = new TreeMap<Integer, Set<E>>();
		for (final Map.Entry<E, AtomicInteger> me : _counted.entrySet())
		{
			final Integer count = me.getValue().intValue();
			Set<E> elements = counts.get(count);
			if (elements == null)
			{
				elements = new LinkedHashSet<E>();
				counts.put(count, elements);
			}
			elements.add(me.getKey());
		}
		return counts;
	}
	
	public void clear()
	{
		_counted.clear();
	}
	
	private final ConcurrentMap<E, AtomicInteger> _counted = new ConcurrentHashMap<E, AtomicInteger>();
}
