/*
 * Mirrors one metric of the newest sample into a shared AtomicInteger, relying on the superclass
 * to pass on only samples that are later by elapsed time. The metric's position is looked up once
 * in the set definition, and a definition missing from the set is rejected at construction.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.concurrent.atomic.AtomicInteger;

public class LastSampleIntegerSynchronizer extends SelectiveSampleProcessor
{
    public LastSampleIntegerSynchronizer(MetricSetDefinition set_definition,
                                         MetricDefinition definition,
                                         AtomicInteger value)
    {
        super(set_definition);

        // A negative index means the definition is not part of the set.
        this._metric_index = set_definition.findDefinitionIndex(definition);

        if (this._metric_index < 0) {
            throw new IllegalArgumentException("No definition specified for \"" + definition + "\"");
        }

        this._value = value;
    }

    @Override
    protected void processSample(Sample sample)
    {
        Object value_obj = sample.getMetric(this._metric_index);

        if ((value_obj instanceof Number)) {
            // intValue truncates fractions and narrows wider values, so 3.7 is stored as 3;
            // non-Number metrics leave the value unchanged.
            this._value.set(((Number)value_obj).intValue());
        }
    }

    private final int _metric_index;
    private final AtomicInteger _value;
}
