/*
 * Stores metrics of any object type in a plain Object array, one slot per metric index, with null
 * kept as an ordinary element rather than encoded. Growing and shrinking are handed to ArrayUtils,
 * and each of those methods returns the container it produces.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Non-)storage for all other objects.
 */
public class ObjectMetricStorage extends MetricStorage {
    private static final long serialVersionUID = -6335116419172067583L;

    public Object createContainer(int num_metrics) {
        return new Object[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final Object[] metrics = (Object[]) container;
        // A container made by another storage class fails the cast with ClassCastException; an
        // index outside the array throws ArrayIndexOutOfBoundsException.
        return metrics[index];
    }

    public void setMetric(Object container, int index, Object value) {
        final Object[] metrics = (Object[]) container;
        metrics[index] = value;
    }

    @Override
    public Object removeMetric(Object container, int index) {
        return ArrayUtils.removeIndex((Object[]) container, index);
    }

    @Override
    public Object addMetric(Object container, Object value) {
        return ArrayUtils.addTo((Object[]) container, value);
    }

    public static final ObjectMetricStorage INSTANCE = new ObjectMetricStorage();
}
