/*
 * Keeps arbitrary objects in an Object array that callers hold as an opaque container and pass
 * back into every call. Unlike the primitive storages, it needs no sentinel, because null is
 * stored and returned directly. Adding and removing hand the array to ArrayUtils and return the
 * container it yields, which callers should keep in place of the old one.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * A <code>{@link MetricStorage}</code> implementation for storing objects.
 */
public class ObjectMetricStorage extends MetricStorage {
	@Override
	public Object createContainer(int num_metrics) {
		return new Object[num_metrics];
	}

	@Override
	public Object getMetric(Object container, int index) {
		Object[] values = (Object[])container;
		return values[index];
	}

	@Override
	public void setMetric(Object container, int index, Object value) {
		Object[] values = (Object[])container;
		// Any value, including null, is kept as given, with no conversion.
		values[index] = value;
	}

	@Override
	public Object removeMetric(Object container, int index) {
		return ArrayUtils.removeIndex((Object[])container, index);
	}

	@Override
	public Object addMetric(Object container, Object value) {
		return ArrayUtils.addTo((Object[])container, value);
	}

	public static final ObjectMetricStorage INSTANCE = new ObjectMetricStorage();
	private static final long serialVersionUID = -6335116419172067583L;
}
