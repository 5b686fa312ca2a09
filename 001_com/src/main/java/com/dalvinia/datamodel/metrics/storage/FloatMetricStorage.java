/*
 * Keeps metric values in a plain float array that callers hold as an opaque container and pass
 * back into every call. Null is encoded as the sentinel Float.MIN_VALUE. Adding or removing a
 * metric creates a new array and leaves the original untouched, so callers must keep the returned
 * container.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing float values.
 */
public class FloatMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		// New slots start at 0.0f and read back as 0.0f, not null.
		return new float[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		float[] values = (float[])container;
		// Float.MIN_VALUE is the smallest positive float, about 1.4E-45, so only that exact value
		// reads as null.
		if (values[index] == NULL_VALUE) return null;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		float[] values = (float[])container;
		if (value == null) {
			values[index] = NULL_VALUE;
		} else {
			// A double argument is rounded to float precision, so 0.1 is stored as the float
			// nearest 0.1.
			values[index] = ((Number)value).floatValue();
		}
	}

	@Override
	public Object removeMetric(Object container, int index) {
		float[] original = (float[])container;
		// The container must be non-empty and the index must lie within it, or the allocation or
		// copy throws.
		float[] smaller = new float[((float[])container).length-1];
		System.arraycopy(original, 0, smaller, 0, index);
		System.arraycopy(original, index+1, smaller, index, original.length-(index+1));
		return smaller;
	}

	@Override
	public Object addMetric(Object container, Object value) {
		float[] original = (float[])container;
		float[] larger = new float[((float[])container).length+1];
		System.arraycopy(original, 0, larger, 0, original.length);
		
		// Add the new value on to the end.
		larger[larger.length-1] = ((Number)value).floatValue();
		
		return larger;
	}

	public static final FloatMetricStorage INSTANCE = new FloatMetricStorage();
	private final float NULL_VALUE = Float.MIN_VALUE;
	private static final long serialVersionUID = 7244248988902426747L;
}
