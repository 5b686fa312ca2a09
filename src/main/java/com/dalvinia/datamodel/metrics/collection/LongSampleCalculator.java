package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.concurrent.TimeUnit;

/**
 * Base class for classes that calculate samples from long
 * values that are accumulated over multiple iterations.  Instances
 * can be reused as iterations complete.
 */
public abstract class LongSampleCalculator {

	/**
	 * Records a passed long value in the calculator.
	 */
	public abstract void record(long value);

	/**
	 * Resets the LongSampleCalculator to its initial state.
	 */
	public abstract void reset();

	/**
	 * Records the difference between two longs, which must be
	 * generated from {@link System#nanoTime()}, and converts the
	 * difference to milliseconds before recording.
	 */
	public final void recordDurationMs(long start_NT, long stop_NT) {
		// toMillis truncates; for example, 1,999,999 ns records as 1 ms.
		record(TimeUnit.NANOSECONDS.toMillis(stop_NT - start_NT));
	}

	/**
	 * Extracts the sample values and resets the calculator.
	 */
	public abstract void extractAndReset(ISample sample);

	public static MinAveMaxCalculator createCalculator(MetricSetDefinition def,
			MetricDefinition min, MetricDefinition avg, MetricDefinition max, MetricDefinition deviation) {
		// A standard deviation calculator is made only when the set contains the deviation metric.
		// Otherwise a plain min, average and max calculator is returned.
		if (def.findDefinitionIndex(deviation) >= 0) {
			return new StandardDeviationCalculator(def, null, min, avg, max, null, deviation);
		}
		return new MinAveMaxCalculator(def, null, min, avg, max, null);
	}
}
