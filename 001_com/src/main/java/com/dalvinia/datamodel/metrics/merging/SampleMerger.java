/*
 * Combines one sample from each source into a new sample by running, for each metric column, the
 * MetricMerger at the same index.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

/**
 * SampleMerger
 * 
 */
public class SampleMerger
	{
		
	public SampleMerger(MetricSetDefinition set_def, MetricMerger[] metric_mergers)
		{
		_set_def = set_def;
		_metric_mergers = metric_mergers;
		}

	public ISample mergeSamples(ISample[] samples)
		{
		// The result has one column per definition, so _metric_mergers must be at least that long.
		final ISample merged_sample = new Sample(_set_def.getNumberDefinitions());
		for(int i = 0; i < _set_def.getNumberDefinitions(); i++)
			{
			final MetricMerger merger = _metric_mergers[i];
			try
				{
				// A null merger leaves its column unset.
				if(merger != null)
					merger.mergeMetric(i, samples, merged_sample, _set_def);
				}
			catch (RuntimeException re)
				{
				// Logs which metric failed and then rethrows, so the merge of this sample is
				// abandoned.
				Debug.log.out("Unable to merge metric " + _set_def.getDefinition(i).getName());
				throw re;
				}
			}
		return merged_sample;
		}

	private MetricSetDefinition _set_def;
	private MetricMerger[] _metric_mergers;
	}
