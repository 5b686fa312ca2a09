/*
 * Fills one metric of a merged sample with the standard deviation over all source samples,
 * computed by a StandardDeviationCalculator that absorbs each sample in turn. The count metric it
 * uses is the first of the given candidates that the set definition contains.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.StandardDeviationCalculator;

public class StandardDeviationMerger implements MetricMerger
{
    private final MetricDefinition[] _count_def;
    private final MetricDefinition _average_def;


    public StandardDeviationMerger(MetricDefinition repeats, MetricDefinition average)
    {
        this(new MetricDefinition[] { repeats }, average);
    }


    public StandardDeviationMerger(MetricDefinition[] repeats, MetricDefinition average)
    {
        _count_def = repeats;
        _average_def = average;
    }


    public void mergeMetric(int metric_index, ISample[] source_samples,
                            ISample target_sample, MetricSetDefinition set_def)
    {
        // Candidates are tried in array order; if none is in set_def, count_def stays null and is
        // passed on as is.
        MetricDefinition count_def = null;
        for (MetricDefinition metric_def : _count_def) {
            if (set_def.findDefinitionIndex(metric_def) >= 0) {
                count_def = metric_def;
                break;
            }
        }
        // The calculator is given the average definition and the definition at metric_index, and
        // reads from the samples through set_def.
        StandardDeviationCalculator calc = new StandardDeviationCalculator(
            set_def, count_def, null, _average_def, null, null,
            set_def.getDefinition(metric_index));
        for (ISample s : source_samples) {
            calc.absorb(s);
        }
        calc.extractStandardDeviation(target_sample);
    }
}
