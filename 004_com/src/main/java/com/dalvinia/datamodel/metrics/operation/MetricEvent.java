/*
 * Base for queued metric work: compareTo orders events by priority, then by a sequence number from
 * a shared counter, so among equal priorities the lower number sorts first and is taken first from
 * the storage queue.
 */
package com.dalvinia.datamodel.metrics.operation;

import java.util.concurrent.atomic.AtomicLong;

public abstract class MetricEvent implements Runnable, Comparable<MetricEvent>
{
	protected MetricEvent(SaveSchedulingPriority priority)
	{
		if (priority == null)
			throw new IllegalArgumentException();
		
		_priority = priority;
		reprioritize();
	}
	
	protected final SaveSchedulingPriority _priority;
	
	protected Runnable _alternate = null;
	
	public int compareTo(MetricEvent that)
	{
		int c = this._priority.compareTo(that._priority);
		if (c == 0 && that._priority_n > this._priority_n)
			c = -1;
		if (c == 0 && that._priority_n < this._priority_n)
			c = 1;
		return c;
	}
	
	protected long _priority_n;
	private static AtomicLong COUNTER = new AtomicLong(); // decent monotonically-increasing identifier
	
	public String toString()
	{
		return getClass().getSimpleName()+" (priority="+this._priority+')';
	}
	
	/**
	 * The storage service calls this again when queuing, so the order within a priority follows
	 * scheduling time rather than construction.
	 */
	final void reprioritize()
	{
		_priority_n = COUNTER.incrementAndGet();
	}
}
