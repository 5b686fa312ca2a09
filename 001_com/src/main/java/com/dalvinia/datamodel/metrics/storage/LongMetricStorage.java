/*
 * Keeps metric values in a plain long array that callers hold as an opaque container and pass back
 * into every call. Null is encoded as the sentinel Long.MIN_VALUE. Adding or removing a metric
 * allocates a new array and leaves the original unchanged, so callers must keep the returned
 * container.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing long values.
 */
public class LongMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		// Slots start at 0L, so an unset metric reads as 0 rather than null.
		return new long[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		long[] values = (long[])container;
		// A stored Long.MIN_VALUE is indistinguishable from null and returns null.
		if (values[index] == NULL_VALUE) return null;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		long[] values = (long[])container;
		if (value == null) {
			values[index] = NULL_VALUE;
		} else {
			// Fractions are truncated, so -2.7 is stored as -2.
			values[index] = ((Number)value).longValue();
		}
	}

	@Override
	public Object removeMetric(Object container, int index) {
		long[] original = (long[])container;
		// For length 2 and index 1, slot 0 is kept and the second copy moves nothing.
		long[] smaller = new long[((long[])container).length-1];
		System.arraycopy(original, 0, smaller, 0, index);
		System.arraycopy(original, index+1, smaller, index, original.length-(index+1));
		return smaller;
	}

	@Override
	public Object addMetric(Object container, Object value) {
		long[] original = (long[])container;
		long[] larger = new long[((long[])container).length+1];
		System.arraycopy(original, 0, larger, 0, original.length);
		
		// Add the new value on to the end.
		larger[larger.length-1] = ((Number)value).longValue();
		
		return larger;
	}

	public static final LongMetricStorage INSTANCE = new LongMetricStorage();
	private final long NULL_VALUE = Long.MIN_VALUE;
	private static final long serialVersionUID = -5806163175809894145L;
}
