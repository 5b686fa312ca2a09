/*
 * Keeps metric values in a plain byte array that callers hold as an opaque container and pass back
 * into every call. Null is encoded as the sentinel Byte.MIN_VALUE. Adding or removing a metric
 * allocates a new array and leaves the old one unchanged, so callers must keep the returned
 * container.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing byte values.
 */
public class ByteMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		// Fresh slots hold 0, not the sentinel, so they read back as 0 rather than null.
		return new byte[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		byte[] values = (byte[])container;
		// Any stored -128 reads back as null, whether it was set as null or as a real value.
		if (values[index] == NULL_VALUE) return null;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		byte[] values = (byte[])container;
		if (value == null) {
			values[index] = NULL_VALUE;
		} else {
			// Narrows silently, so 300 is stored as 44.
			values[index] = ((Number)value).byteValue();
		}
	}

	@Override
	public Object removeMetric(Object container, int index) {
		byte[] original = (byte[])container;
		// The container must not be empty. For length 4 and index 1, slot 0 is copied first, then
		// slots 2 and 3 move to 1 and 2.
		byte[] smaller = new byte[((byte[])container).length-1];
		System.arraycopy(original, 0, smaller, 0, index);
		System.arraycopy(original, index+1, smaller, index, original.length-(index+1));
		return smaller;
	}

	@Override
	public Object addMetric(Object container, Object value) {
		byte[] original = (byte[])container;
		byte[] larger = new byte[((byte[])container).length+1];
		System.arraycopy(original, 0, larger, 0, original.length);
		
		// Add the new value on to the end.
		larger[larger.length-1] = ((Number)value).byteValue();
		
		return larger;
	}

	public static final ByteMetricStorage INSTANCE = new ByteMetricStorage();
	private final byte NULL_VALUE = Byte.MIN_VALUE;
	private static final long serialVersionUID = -8322119964355276881L;
}
