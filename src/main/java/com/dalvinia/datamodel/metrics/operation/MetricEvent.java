package com.dalvinia.datamodel.metrics.operation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple unit of work to be performed on the metric save thread.
 */
public abstract class MetricEvent implements Runnable,
		Comparable<MetricEvent> {
	
    /**
     * Constructor.
     */
    protected MetricEvent(SaveSchedulingPriority priority)
    {
        if (priority == null) throw new IllegalArgumentException();
    	_priority = priority;
        reprioritize();
    }

    public int compareTo(MetricEvent that) {
		// Priority decides first. Within equal priority the smaller counter sorts first, so such
		// events run in the order they were last scheduled.
		int c = _priority.compareTo(that._priority);
		if (c == 0 && that._priority_n > _priority_n)
			c = -1;
		if (c == 0 && that._priority_n < _priority_n)
			c = 1;
		return c;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (priority=" + _priority + ')';
	}

	/**
	 * Assigns new "time" for this priority. Called on construction and again
	 * each time the event is added to the save queue.
	 */
	final void reprioritize() {
		// Atomic, so events scheduled from concurrent threads still get distinct values.
		_priority_n = COUNTER.incrementAndGet();
	}

	/**
	 * Field to hold an alternate save that should be executed on the alternate
	 * worker thread.
	 */
	protected Runnable _alternate = null;
	
    protected final SaveSchedulingPriority _priority;
    protected long _priority_n;

    /**
     * Integer counter use to assign to metric events added to the priority queue.
     */
    private static AtomicLong COUNTER = new AtomicLong();
}
