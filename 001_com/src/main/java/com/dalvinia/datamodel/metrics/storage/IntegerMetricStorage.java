/*
 * Keeps metric values in a plain int array that callers hold as an opaque container and pass back
 * into every call. Null is encoded as the sentinel Integer.MIN_VALUE. Adding or removing a metric
 * allocates a new array and leaves the original unchanged, so callers must keep the returned
 * container.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing int values.
 */
public class IntegerMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		// Slots start at 0, so an unset metric reads as 0 rather than null.
		return new int[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		int[] values = (int[])container;
		// A genuine -2147483648 is indistinguishable from null and returns null.
		if (values[index] == NULL_VALUE) return null;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		int[] values = (int[])container;
		if (value == null) {
			values[index] = NULL_VALUE;
		} else {
			// Fractions are dropped, so 3.9 is stored as 3.
			values[index] = ((Number)value).intValue();
		}
	}

	@Override
	public Object removeMetric(Object container, int index) {
		int[] original = (int[])container;
		// For length 5 and index 0, the first copy moves nothing and slots 1 to 4 shift down to 0
		// to 3.
		int[] smaller = new int[((int[])container).length-1];
		System.arraycopy(original, 0, smaller, 0, index);
		System.arraycopy(original, index+1, smaller, index, original.length-(index+1));
		return smaller;
	}

	@Override
	public Object addMetric(Object container, Object value) {
		int[] original = (int[])container;
		int[] larger = new int[((int[])container).length+1];
		System.arraycopy(original, 0, larger, 0, original.length);
		
		// Add the new value on to the end.
		larger[larger.length-1] = ((Number)value).intValue();
		
		return larger;
	}

	public static final IntegerMetricStorage INSTANCE = new IntegerMetricStorage();
	private final int NULL_VALUE = Integer.MIN_VALUE;
	private static final long serialVersionUID = -8322119964355276881L;
}
