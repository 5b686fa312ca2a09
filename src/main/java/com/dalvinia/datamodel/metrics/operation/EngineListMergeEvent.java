package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;

/**
 * Merges a collection of live response time statistics into a specified metric set map.
 * 
 */
public class EngineListMergeEvent extends LockedMetricEvent {
	/**
	 * Constructor.
	 */
	public EngineListMergeEvent(SaveSchedulingPriority priority,
			EngineSampleList samples, MetricSetMap map) {
		super(priority);
		// A null in either argument is rejected. The non-short-circuit or evaluates both.
		if (samples == null | map == null)
			throw new IllegalArgumentException();
		_samples = samples;
		_target = map;
	}

	@Override
	protected void runLocked() {
		super.runLocked();
		// Runs under the modification lock from the default constructor, so the merge cannot
		// interleave with subscription changes.
		_samples.addSamplesToMetricSets(_target);
	}

	protected final EngineSampleList _samples;
	protected final MetricSetMap _target;
}
