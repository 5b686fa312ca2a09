/*
 * Builds one MetricMerger per metric definition of a set, taking each metric's parallel or serial
 * merger; the one-argument form uses parallel.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * MetricMergerFactory
 * 
 */
public class MetricMergerFactory
	{

	public static enum MergeType {MERGE_PARALLEL, MERGE_SERIAL}

	public static MetricMerger[] createMergers(MetricSetDefinition set_def)
		{
		return createMergers(set_def, MergeType.MERGE_PARALLEL);
		}

	public static MetricMerger[] createMergers(MetricSetDefinition set_def, MergeType type)
		{
		// Entry i belongs to definition i, which is how SampleMerger applies merger i to column i
		// of the merged sample.
		MetricMerger[] mergers = new MetricMerger[set_def.getNumberDefinitions()];
		for(int i = 0; i < mergers.length; i++)
			{
			MetricDefinition metric_def = set_def.getDefinition(i);
			if(type==MergeType.MERGE_PARALLEL)
			    {
			    mergers[i] = metric_def.getParallelMerger();
			    }
			else 
			    {
			    mergers[i] = metric_def.getSerialMerger();
			    }
			}
		return mergers;
		}

	}
