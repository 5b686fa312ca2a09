/*
 * Keeps metric values in a plain short array that callers hold as an opaque container and pass
 * back into every call. Null is encoded as the sentinel Short.MIN_VALUE. Adding or removing a
 * metric allocates a new array and leaves the original unchanged, so callers must keep the
 * returned container.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing short values.
 */
public class ShortMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		// Slots start at 0, so an unset metric reads as 0 rather than null.
		return new short[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		short[] values = (short[])container;
		// A stored -32768 reads back as null, even when it was set as a real value.
		if (values[index] == NULL_VALUE) return null;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		short[] values = (short[])container;
		if (value == null) {
			values[index] = NULL_VALUE;
		} else {
			// Narrows silently, so 70000 is stored as 4464 (70000 minus 65536).
			values[index] = ((Number)value).shortValue();
		}
	}

	@Override
	public Object removeMetric(Object container, int index) {
		short[] original = (short[])container;
		// For length 4 and index 2, slots 0 and 1 are kept and slot 3 moves to 2.
		short[] smaller = new short[((short[])container).length-1];
		System.arraycopy(original, 0, smaller, 0, index);
		System.arraycopy(original, index+1, smaller, index, original.length-(index+1));
		return smaller;
	}

	@Override
	public Object addMetric(Object container, Object value) {
		short[] original = (short[])container;
		short[] larger = new short[((short[])container).length+1];
		System.arraycopy(original, 0, larger, 0, original.length);
		
		// Add the new value on to the end.
		larger[larger.length-1] = ((Number)value).shortValue();
		
		return larger;
	}

	public static final ShortMetricStorage INSTANCE = new ShortMetricStorage();
	private final short NULL_VALUE = Short.MIN_VALUE;
	private static final long serialVersionUID = -8322119964355276881L;
}
