/*
 * Packs byte metrics into a primitive byte array, boxing on read and unboxing on write, with null
 * encoded as the sentinel NULL_VALUE. Adding and removing build and return a new array one slot
 * longer or shorter, leaving the passed one unchanged.
 */
package com.dalvinia.datamodel.metrics.storage;

import com.dalvinia.datamodel.metrics.MetricStorage;

/**
 * (Efficient) storage for byte metrics.
 */
public class ByteMetricStorage extends MetricStorage {
    private static final long serialVersionUID = -8322119964355276881L;

    public Object createContainer(int num_metrics) {
        return new byte[num_metrics];
    }

    public Object getMetric(Object container, int index) {
        final byte[] metrics = (byte[]) container;
        // The sentinel is Byte.MIN_VALUE, so a stored -128 also reads back as null.
        if (metrics[index] == NULL_VALUE) {
            return null;
        } else {
            return Byte.valueOf(metrics[index]);
        }
    }

    public void setMetric(Object container, int index, Object value) {
        final byte[] metrics = (byte[]) container;
        if (value == null) {
            metrics[index] = NULL_VALUE;
        } else {
            // byteValue keeps only the low 8 bits: an Integer 300 is stored as 44.
            metrics[index] = ((Number) value).byteValue();
        }
    }

    @Override
    public Object removeMetric(Object container, int index) {
        final byte[] existing_values = (byte[]) container;
        final byte[] new_values = new byte[((byte[]) container).length - 1];

        System.arraycopy(existing_values, 0, new_values, 0, index);
        // Removing index 1 from [5, 6, 7, 8] copies [5], then [7, 8], giving [5, 7, 8].
        System.arraycopy(existing_values, index + 1, new_values, index, existing_values.length - (index + 1));

        return new_values;
    }

    @Override
    public Object addMetric(Object container, Object value) {
        final byte[] existing_values = (byte[]) container;
        final byte[] new_values = new byte[((byte[]) container).length + 1];

        System.arraycopy(existing_values, 0, new_values, 0, existing_values.length);
        new_values[new_values.length - 1] = ((Number) value).byteValue();

        return new_values;
    }

    private final byte NULL_VALUE = Byte.MIN_VALUE;

    public static final ByteMetricStorage INSTANCE = new ByteMetricStorage();
}
