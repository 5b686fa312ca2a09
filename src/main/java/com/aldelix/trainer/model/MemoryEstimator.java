package com.aldelix.trainer.model;

/**
 * Estimates whether the metrics that a load test collects fit into the memory this VM may still use.
 * Each sample period stores one set of values for every statistic of the profile.
 */
public class MemoryEstimator
{
	/** Bytes held per statistic and sample period. */
	static final long BYTES_PER_SAMPLE = 64L;

	/**
	 * @param profile the profile to run
	 * @param duration_seconds the planned test duration, in seconds
	 * @param sample_period_seconds the sample period, in seconds (below 1 counts as 1)
	 * @return true when the estimated metric storage fits into the free heap
	 */
	public static boolean isMemoryAvailable(LoadProfile profile, long duration_seconds, int sample_period_seconds)
	{
		long samples = duration_seconds / Math.max(1, sample_period_seconds) + 1;
		long needed = samples * profile.getNumberStats() * BYTES_PER_SAMPLE;
		Runtime runtime = Runtime.getRuntime();
		long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
		return needed < available;
	}
}
