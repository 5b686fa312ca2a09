/*
 * Base listener that passes a sample on to processSample only when the comparator puts it strictly
 * after the last sample processed. Out-of-order and equal samples are ignored. By default the
 * ordering is elapsed time.
 */
package com.dalvinia.datamodel.metrics.helpers;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetListener;

import java.util.Comparator;

public abstract class SelectiveSampleProcessor
	implements MetricSetListener
{
	protected SelectiveSampleProcessor(MetricSetDefinition def)
	{
		this(SampleComparator.getElapsedTimeComparator(def));
	}
	
	public SelectiveSampleProcessor(Comparator<ISample> comparator)
	{
		if (comparator == null)
			throw new NullPointerException();
		_comparator = comparator;
	}
	
	public void sampleAdded(IMetricSet metrics, ISample sample)
	{
		// only samples ordered after the last processed one are handled
		if ((_last_sample == null) || (_comparator.compare(_last_sample, sample) < 0))
		{
			// For example, if elapsed times 5, 3, 5, 7 arrive in that order, only 5 and 7 are
			// processed.
			_last_sample = sample;
			processSample(sample);
		}
	}
	
	protected abstract void processSample(ISample sample);
	
	private final Comparator<ISample> _comparator;
	private ISample _last_sample = null;
}
