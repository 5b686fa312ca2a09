package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.SparseArrayList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Uses the {@link VUMetricsAccumulator#getMetricAccumulator(int)} method to link
 * the "test" accumulators to a separate set of accumulators used to generate
 * "live" statistics.
 */
public class LiveMetricsAccumulator extends CompositeAccumulator {

	public LiveMetricsAccumulator(VUMetricsAccumulator test_accumulator,
			TestConfigurationDescription description,
			SystemPerformanceMonitor live_monitor) {
		_test_accumulator = test_accumulator;
		if (description == null) {
			// A description is required because extractSamples needs its test id.
			throw new IllegalArgumentException();
		}
		_test_description = description;
		_live_monitor = live_monitor;
	}

	/**
	 * Controls which metrics will be tracked for "live" statistics.
	 * @param set_ids a Collection of metric MetricSetDefinition ids that live
	 * accumulation should be performed on.  It will completely replace the
	 * previous set of metrics that were being tracked.
	 *
	 * @return the number of accumulators that were linked to their "test"
	 * equivalents
	 */
	public synchronized int setMetricIDs(Collection<Integer> set_ids) {
		// Copied so the removals below never modify the caller's collection.
		set_ids = new HashSet<Integer>(set_ids);
		// go through each accumulator.  If the metric id is not in the set of
		// ids, remove it.
		for (int i = 0; i < _live_accumulators.size(); ++i) {
			MetricAccumulator live_accumulator = _live_accumulators.get(i);
			if (live_accumulator == null) {
				continue; // does not have a live accumulator, ignore.
			}
			// On a Set, remove(i) removes the boxed id. Afterwards set_ids holds only ids that
			// still need a live accumulator.
			if (set_ids.remove(i) == false) {
				// metric is not included in set, remove it.
				_test_accumulator.getMetricAccumulator(i).setChild(null);
				_live_accumulators.set(i, null);
			}
		}
		int accumulators = 0;
		// add live accumulators for the new metrics
		for (Iterator<Integer> ids = set_ids.iterator(); ids.hasNext();) {
			int id = ids.next();
			MetricAccumulator test_accumulator = _test_accumulator.getMetricAccumulator(id);
			if (test_accumulator == null) {
				// not a valid accumulator, ignore
				continue;
			}
			// An accumulator that already has a child is left alone and is not counted.
			if (test_accumulator.getChild() != null) {
				// already has a child accumulator, ignore.
				continue;
			}
			MetricAccumulator live_accumulator = createLiveAccumulator(test_accumulator);
			// The live summary accumulator uses the live monitor, since it was built with null.
			if (live_accumulator instanceof TestSummaryMetricAccumulator) {
				((TestSummaryMetricAccumulator)live_accumulator).setPerformanceMonitor(_live_monitor);
			}
			test_accumulator.setChild(live_accumulator);
			_live_accumulators.set(id, live_accumulator);
			++accumulators;
		}
		// Counts only the accumulators newly linked in this call, not those kept from before.
		return accumulators;
	}

	@Override
	public synchronized EngineSampleList extractSamples(long elapsed_time) {
		EngineSampleList samples = new EngineSampleList(_test_description.getTestId());
		for (MetricAccumulator accumulator : _live_accumulators) {
			// The sparse list holds null for ids without a live accumulator.
			if (accumulator != null) {
				samples.addSample(accumulator.extractSample(elapsed_time));
			}
		}
		return samples;
	}
	
	/**
	 * Makes a fresh accumulator with the same definition; state is copied only by the setChild
	 * call that follows.
	 */
	private MetricAccumulator createLiveAccumulator(MetricAccumulator test_accumlator) {
		if (test_accumlator instanceof TestSummaryMetricAccumulator) {
			return new TestSummaryMetricAccumulator( ((TestSummaryMetricAccumulator)test_accumlator).getConfiguration(), null);
		} else if (test_accumlator instanceof ProfileEntryMetricAccumulator) {
			return new ProfileEntryMetricAccumulator( ((ProfileEntryMetricAccumulator)test_accumlator).getSetDefinition() );
		} else if (test_accumlator instanceof PageMetricAccumulator) {
			return new PageMetricAccumulator( ((PageMetricAccumulator)test_accumlator).getSetDefinition() );
		} else if (test_accumlator instanceof TransactionMetricAccumulator) {
			return new TransactionMetricAccumulator( ((TransactionMetricAccumulator)test_accumlator).getSetDefinition() );
		} else if (test_accumlator instanceof EngineMetricAccumulator) {
			EngineMetricAccumulator ema = (EngineMetricAccumulator)test_accumlator;
			return new EngineMetricAccumulator(ema.getSetDefinition(), ema.getEngine());
		} else {
			throw new IllegalArgumentException("unknown MetricAccumulator type: " + test_accumlator.getClass().getName());
		}
	}


	private List<MetricAccumulator> _live_accumulators = new SparseArrayList<MetricAccumulator>();
	private VUMetricsAccumulator _test_accumulator;
	private final TestConfigurationDescription _test_description;
	private SystemPerformanceMonitor _live_monitor;
}
