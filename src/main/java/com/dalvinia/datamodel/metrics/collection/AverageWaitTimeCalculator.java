package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

/**
 * Calculates the average wait time of a shared resource.
 */
final class AverageWaitTimeCalculator implements Cloneable {

	/**
	 * Creates a new AverageWaitTimeCalculator using the standard metrics
	 * {@link PredefinedMetricDefinition#RESOURCE_AVERAGE_WAIT_TIME} and 
	 * {@link PredefinedMetricDefinition#BUSY_USERS}.
	 */
	public AverageWaitTimeCalculator(MetricSetDefinition defs) {
		this(defs, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, PredefinedMetricDefinition.BUSY_USERS);
	}

	/**
	 * Creates a new AverageWaitTimeCalculator using the supplied metrics.
	 */
	public AverageWaitTimeCalculator(MetricSetDefinition defs, MetricDefinition wait_def, MetricDefinition users_def) {
		_wait_time_column = defs.findDefinitionIndex(wait_def);
		_users_column = defs.findDefinitionIndex(users_def);
	}


	/**
	 * Returns the average wait time in milliseconds at the current point in time
	 * based on those that have started and not yet finished on the shared resource.
	 */
	public long getCurrentAverageWaitTimeMs() {
		// With no busy users there is nobody to have waited, so the total must be zero.
		assert _total_wait_time == 0 || _busy_users > 0;
		computeWaitTimeAt(System.nanoTime());
		long waittime = _total_wait_time;
		if (_busy_users > 0) {
			// Example: 6,000,000 ns of total wait over 3 busy users is 2,000,000 ns each, which is
			// 2 ms after the division below.
			waittime = waittime / (long) _busy_users;
		}
		// waittime is in nanoseconds
		return waittime / 1000000L;
	}

	/**
	 * Indicates that a resource has started being used at the given time.
	 * It is assumed that the start/finish events for the resource are always sent
	 * to the same AverageWaitTimeCalculator.
	 * @param start_time The start time of a resource's use, in nanoTime() units.
	 */
	public void resourceStartedAt(long start_time) {
		// Wait time is accrued before the count goes up, so the new user is not charged for time
		// before its start.
		computeWaitTimeAt(start_time);
		++_busy_users;
	}

	/**
	 * Indicates that a resource has finished being used at the given time.
	 * It is assumed that this is the last time the resource will be used,
	 * and that it was started at start_time.
	 * @param start_time The start time of a resource's use, in nanoTime() units.
	 * @param finish_time Its finish time, also in nanoTime() units.
	 */
	public void resourceFinishedAt(long start_time, long finish_time) {
		if (_busy_users <= 0) {
			throw new IllegalStateException("an unstarted resource has finished");
		}
		computeWaitTimeAt(finish_time);
		// Time is first accrued up to finish_time, then the finished user's whole wait is removed
		// so the total covers only users still busy.
		_total_wait_time -= finish_time - start_time;
		--_busy_users;
	}

	private void computeWaitTimeAt(long time) {
		// Every busy user accrues the time since the last computation; for example, 3 users over
		// 2,000,000 ns adds 6,000,000 ns.
		_total_wait_time += (time - _last_wait_time_computation) * (long) _busy_users;
		_last_wait_time_computation = time;
	}


	/**
	 * Sets the appropriate metrics in a sample from the accumulated average wait times and numbers of users.
	 */
	public void extract(ISample sample) {
		sample.setOptionalMetric(_users_column, _busy_users);
		// With no busy users the wait time metric is left unset in the sample.
		if (_busy_users == 0) {
			assert _total_wait_time == 0;
			return;
		} else {
			sample.setOptionalMetric(_wait_time_column, getCurrentAverageWaitTimeMs());
		}
	}


	/**
	 * Copies the internal state from another AverageWaitTimeCalculator.
	 */
	public void copyStateFrom(AverageWaitTimeCalculator calc) {
		_total_wait_time = calc._total_wait_time;
		_last_wait_time_computation = calc._last_wait_time_computation;
		_busy_users = calc._busy_users;
	}

	//
	// Private variables
	//
	private long _total_wait_time = 0; // total accumulated wait time
	private long _last_wait_time_computation = 0; // last time wait time was computed
	private int _busy_users = 0; // number of users that have started, but not finished.
	private final int _wait_time_column, _users_column; // which metric these samples are for.
}
