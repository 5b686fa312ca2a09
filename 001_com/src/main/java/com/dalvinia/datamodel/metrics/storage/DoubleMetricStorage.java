/*
 * Keeps metric values in a plain double array that callers hold as an opaque container and pass
 * back into every call. Null is encoded as the sentinel Double.MIN_VALUE. Adding or removing a
 * metric builds a new array and leaves the original untouched, so callers must keep the returned
 * container.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing double values.
 */
public class DoubleMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		// New slots start at 0.0 and therefore read as 0.0, not null.
		return new double[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		double[] values = (double[])container;
		// Double.MIN_VALUE is the smallest positive double, about 4.9E-324, so only that exact
		// value reads as null. A stored NaN never equals it and is returned as NaN.
		if (values[index] == NULL_VALUE) return null;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		double[] values = (double[])container;
		if (value == null) {
			values[index] = NULL_VALUE;
		} else {
			values[index] = ((Number)value).doubleValue();
		}
	}

	@Override
	public Object removeMetric(Object container, int index) {
		double[] original = (double[])container;
		double[] smaller = new double[((double[])container).length-1];
		System.arraycopy(original, 0, smaller, 0, index);
		// For length 3 and index 2, the first copy moves slots 0 and 1 and the second copies
		// nothing.
		System.arraycopy(original, index+1, smaller, index, original.length-(index+1));
		return smaller;
	}

	@Override
	public Object addMetric(Object container, Object value) {
		double[] original = (double[])container;
		double[] larger = new double[((double[])container).length+1];
		System.arraycopy(original, 0, larger, 0, original.length);
		
		// Add the new value on to the end.
		larger[larger.length-1] = ((Number)value).doubleValue();
		
		return larger;
	}

	public static final DoubleMetricStorage INSTANCE = new DoubleMetricStorage();
	private final double NULL_VALUE = Double.MIN_VALUE;
	private static final long serialVersionUID = -7416587506820691758L;
}
