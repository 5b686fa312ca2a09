package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

/**
 * This class provides the ability to create an array of mergers that can be used to process
 * merge operations for metric sets. An operation is provided to allows specifying the type of
 * merge. There are two types of merge supported - parallel and serial. The type of merge
 * determines which merger from MetricDefinition to use for the merge operation.
 */
public class MetricMergerFactory
{
	/**
	 * Enumeration used to identify the type of merge operation to create.
	 */
	public enum MergeType
	{
		/** Type used for parallel merging of data. */
		MERGE_PARALLEL,
		/** Type used for serial merging of data. */
		MERGE_SERIAL
	}

	/**
	 * Creates Mergers for each definition in specified set definition, taking either the
	 * parallel or the serial merger of each definition depending on the merge type.
	 */
	public static MetricMerger[] createMergers(MetricSetDefinition set_def, MergeType type)
	{
		// The array follows definition order, so mergers[i] handles the metric at index i of the
		// set.
		MetricMerger[] mergers = new MetricMerger[set_def.getNumberDefinitions()];
		for (int i = 0; i < mergers.length; i++)
		{
			MetricDefinition metric_def = set_def.getDefinition(i);
			// Any type other than MERGE_PARALLEL uses the serial merger.
			if (type == MergeType.MERGE_PARALLEL)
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

	/**
	 * Creates parallel mergers for each definition in specified set definition.
	 *
	 * @param	set_def
	 *			Definition used to create the metric set to be merged.
	 */
	public static MetricMerger[] createMergers(MetricSetDefinition set_def)
	{
		return createMergers(set_def, MergeType.MERGE_PARALLEL);
	}
}
