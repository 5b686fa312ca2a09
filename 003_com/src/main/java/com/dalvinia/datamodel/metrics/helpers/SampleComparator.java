/*
 * Orders samples by the metric at a fixed index, using that metric's own compareTo. Comparators
 * are obtained through the static factories, which resolve a metric definition to its index in a
 * set; index 0 always yields one shared instance, and any other index builds a new one. The
 * elapsed-time factory is what SelectiveSampleProcessor uses by default.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.Comparator;

public class SampleComparator implements Comparator<Sample>
{
    @Override
    public int compare(Sample sample1, Sample sample2)
    {
        // The first sample's metric must be Comparable, otherwise a ClassCastException is thrown;
        // a null metric in the first sample causes a NullPointerException.
        Comparable cmp1 = (Comparable)sample1.getMetric(this._definition_index);
        Object cmp2 = sample2.getMetric(this._definition_index);
        return cmp1.compareTo(cmp2);
    }

    private SampleComparator(int definition_index)
    {
        if (definition_index < 0) {
            throw new IllegalArgumentException(String.valueOf(definition_index));
        }
        this._definition_index = definition_index;
    }

    public static SampleComparator getComparator(int definition_index)
    {
        // Index 0 is served by the shared instance; a negative index, such as one returned for a
        // definition not in the set, reaches the constructor and throws IllegalArgumentException.
        return definition_index == 0 ? ZERO_COMPARATOR : new SampleComparator(definition_index);
    }

    public static SampleComparator getComparator(MetricSetDefinition set_definition,
                                                 MetricDefinition metric_definition)
    {
        return getComparator(set_definition.findDefinitionIndex(metric_definition));
    }

    public static SampleComparator getElapsedTimeComparator(MetricSetDefinition set_definition)
    {
        return getComparator(set_definition, PredefinedMetricDefinition.ELAPSED_TIME);
    }

    private final int _definition_index;

    private static final SampleComparator ZERO_COMPARATOR =
        new SampleComparator(0);
}
