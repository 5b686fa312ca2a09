/*
 * Keeps a running total by adding the chosen metric of each sample that a metric set reports to a
 * shared AtomicLong. Values that are not Numbers, including null, are ignored, and fractional
 * values are truncated by longValue, so 2.9 adds 2.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.concurrent.atomic.AtomicLong;

public class CumulativeLongSampleSynchronizer implements MetricSetListener
{
    public CumulativeLongSampleSynchronizer(int metric_index, AtomicLong value) {
        // The counter and index are checked here so sampleAdded can use them without further
        // checks.
        if (value == null) {
            throw new NullPointerException();
        }

        if (metric_index < 0) {
            throw new IllegalArgumentException();
        }

        this._metric_index = metric_index;
        this._value = value;
    }

    @Override
    public void sampleAdded(MetricSet metricSet, Sample sample)
    {
        Object value_obj = sample.getMetric(this._metric_index);

        if ((value_obj instanceof Number)) {
            this._value.addAndGet(((Number)value_obj).longValue());
        }
    }

    private final int _metric_index;
    private final AtomicLong _value;
}
