/*
 * Filters samples reported by a metric set so that subclasses only process samples that order
 * strictly after the last accepted one. By default the order is elapsed time; other comparators
 * can be supplied.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.Sample;

import java.util.Comparator;

public abstract class SelectiveSampleProcessor implements MetricSetListener
{
    protected SelectiveSampleProcessor(MetricSetDefinition set_definition)
    {
        this(SampleComparator.getElapsedTimeComparator(set_definition));
    }

    public SelectiveSampleProcessor(Comparator<Sample> sample_comparator)
    {
        if (sample_comparator == null) {
            throw new NullPointerException();
        }
        this._comparator = sample_comparator;
    }

    @Override
    public void sampleAdded(MetricSet metricSet, Sample sample)
    {
        // The first sample is always accepted; later ones must compare strictly greater, so with
        // elapsed times 10, 5, 10, 12 only 10 and 12 are processed.
        if ((this._last_sample == null) ||
                (this._comparator.compare(this._last_sample, sample) < 0))
        {
            // The sample is recorded before processSample runs, so it becomes the reference for
            // later comparisons even if processing throws.
            this._last_sample = sample;

            processSample(sample);
        }
    }

    protected abstract void processSample(Sample sample);

    private final Comparator<Sample> _comparator;
    private Sample _last_sample = null;
}
