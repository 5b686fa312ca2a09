package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.SparseArrayList;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Attaches live child accumulators to the accumulators of a
 * VUMetricsAccumulator so that the current values of the
 * selected metric sets can be reported while a test runs.
 */
public class LiveMetricsAccumulator extends CompositeAccumulator {
	/**
	 * Construct an MetricsAccumulator full of new child
	 * MetricsAccumulators so that their values can be
	 * reported.
	 * @param test_accumulator The VUMetricsAccumulator used by VUEngines
	 * that is also collecting statistical information for
	 * the current test.
	 * @param description A TestConfigurationDescription indicating the
	 * test being executed (and for which we want to score data).
	 * @param live_monitor (optional) A SystemPerformanceMonitor that
	 * can be queried for the current CPU information in real time.
	 */
	public LiveMetricsAccumulator(VUMetricsAccumulator test_accumulator,TestConfigurationDescription description,SystemPerformanceMonitor live_monitor) {
		_test_accumulator = test_accumulator;
		// The description is required because extractSamples tags every sample list with its test
		// id.
		if ( description == null )
			throw new IllegalArgumentException();
		_test_description = description;
		_live_monitor = live_monitor;
	}

	/**
	 * Try to tune the set of metrics being reported to the specified set.
	 *
	 * @param set_ids The collection of id values corresponding to
	 * the metrics that should be reported.
	 * @return A count of how many live accumulators were newly attached.
	 */
	public synchronized int setMetricIDs(Collection<Integer> set_ids) {
		// The collection is copied so the removals below never change the caller's collection, and
		// duplicate ids collapse.
		set_ids = new HashSet<Integer>(set_ids);
		//
		// First, clean up any MetricAccumulators that are no longer needed.
		//
		for (int i = 0;i < _live_accumulators.size();++i) {
			MetricAccumulator live_accumulator = _live_accumulators.get(i);
			// No need to clean up non-present accumulators
			if ( live_accumulator == null )
				continue;

			// If the accumulator's set id isn't in the wanted list, clean it up.
			if ( !set_ids.remove(i) ) {
			  // remove(i) boxes i, so it removes the id value, not a position. Ids still wanted
			  // are taken out of set_ids by that call, so the adding loop below only sees ids with
			  // no live accumulator here. An unwanted id is detached from the test accumulator and
			  // its slot is cleared.
			  _test_accumulator.getMetricAccumulator(i).setChild(null);
			  _live_accumulators.set(i,null);
			}
		}
		//
		// Now see if we need to add any
		//
		int accumulators = 0;
		// Only ids that have a test accumulator without a child get a new live accumulator.
		Iterator<Integer> ids = set_ids.iterator();
		while ( ids.hasNext() ) {
			int id = ids.next();

			MetricAccumulator test_accumulator = _test_accumulator.getMetricAccumulator(id);

			if ( test_accumulator == null ) {
				// No accumulator associated with this id.
				continue;
			} else if ( test_accumulator.getChild() != null ) {
				// There's already a live accumulator attached to this virtual user test accumulator
				continue;
			}

			// An unknown accumulator type throws here. Ids handled earlier in this loop stay
			// attached.
			MetricAccumulator live_accumulator =
			  createLiveAccumulator(test_accumulator);

			// Try to hook up performance monitoring resources to
			// summary metrics, as possible.
			if ( live_accumulator instanceof TestSummaryMetricAccumulator ) {
				((TestSummaryMetricAccumulator)live_accumulator).setPerformanceMonitor(_live_monitor);
			}

			// Attach to the test actually running
			test_accumulator.setChild(live_accumulator);
			// Keep track of this so we can extract samples later
			_live_accumulators.set(id,live_accumulator);
			// Keep track of how many accumulators are being added.
			accumulators++;
		}

		// Only newly attached accumulators are counted. Ids that were skipped or already live are
		// not.
		return accumulators;
	}

	/**
	 * Collect up all the measurements derived for metrics
	 * being monitored live.
	 *
	 * @param elapsed_time The time since the test started.
	 * @return A list of the samples extracted from each live accumulator.
	 * @see EngineSampleList
	 */
	public synchronized EngineSampleList extractSamples(long elapsed_time) {
		// Build up a sample list
		EngineSampleList samples = new EngineSampleList(_test_description.getTestId());

		// Collect up all the samples
		for (MetricAccumulator accumulator : _live_accumulators) {
			// Slots of detached or never-used ids hold null and are skipped.
			if ( accumulator != null )
				samples.addSample(accumulator.extractSample(elapsed_time));
		}

		return samples;
	}

	/**
	 * The summary child is built with null as its second argument. setMetricIDs then supplies the
	 * performance monitor.
	 */
	private MetricAccumulator createLiveAccumulator(MetricAccumulator test_accumlator) {
		// Most MetricAccumulators get a new child of the same type they represent,
		// but some (ahem TestSummaryMetricAccumulator) need special care.
		if ( test_accumlator instanceof TestSummaryMetricAccumulator ) {
			return new TestSummaryMetricAccumulator(
			  ((TestSummaryMetricAccumulator)test_accumlator).getConfiguration(), null);
		} else if ( test_accumlator instanceof ProfileEntryMetricAccumulator ) {
			return new ProfileEntryMetricAccumulator(
			  ((ProfileEntryMetricAccumulator)test_accumlator).getSetDefinition());
		} else if ( test_accumlator instanceof PageMetricAccumulator ) {
			return new PageMetricAccumulator(
			  ((PageMetricAccumulator)test_accumlator).getSetDefinition());
		} else if ( test_accumlator instanceof TransactionMetricAccumulator ) {
			return new TransactionMetricAccumulator(
			  ((TransactionMetricAccumulator)test_accumlator).getSetDefinition());
		} else if ( test_accumlator instanceof EngineMetricAccumulator ) {
			EngineMetricAccumulator ema = (EngineMetricAccumulator)test_accumlator;
			// The live engine accumulator watches the same engine with the same set definition.
			// Its byte counters start at zero.
			return new EngineMetricAccumulator(ema.getSetDefinition(),ema.getEngine());
		} else {
			throw new IllegalArgumentException("unknown MetricAccumulator type: " +
			  test_accumlator.getClass().getName());
		}
	}

	// The live accumulators, indexed by their metric set id
	private List<MetricAccumulator> _live_accumulators = new SparseArrayList<MetricAccumulator>();
	// The VUMetricsAccumulator being monitored
	private VUMetricsAccumulator _test_accumulator;
	// The static description of the test being monitored.
	private final TestConfigurationDescription _test_description;
	// A reference to a host performance monitor so that the uptake on real-time CPU utilization can be set up
	private SystemPerformanceMonitor _live_monitor;
}
