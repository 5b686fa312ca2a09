/*
 * Tracks how many resources are busy and the summed time they have waited, in nanoseconds, so an
 * average wait can be read at any moment. Each start or finish first advances the sum by elapsed
 * time times the busy count, then changes the count. A finish also removes that resource's whole
 * wait. extract writes the busy count and, when any are busy, the average wait in milliseconds
 * into a sample.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;

final class AverageWaitTimeCalculator implements Cloneable
{
	public AverageWaitTimeCalculator( MetricSetDefinition definition )
	{
		this( definition, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, PredefinedMetricDefinition.BUSY_USERS );
	}
	
	public AverageWaitTimeCalculator( MetricSetDefinition definition,
			MetricDefinition resource_ave_wait_time, MetricDefinition busy_users )
	{
		_wait_time_column = definition.findDefinitionIndex( resource_ave_wait_time );
		_users_column = definition.findDefinitionIndex( busy_users );
	}

	public long getCurrentAverageWaitTimeMs()
	{
		assert _total_wait_time == 0 || _busy_users > 0;
		// Brings the sum up to now before dividing. For example, 2 busy and 4,000,000 ns summed,
		// then 1,000,000 ns later the sum is 6,000,000 ns; divided by 2 that gives 3,000,000 ns,
		// which is 3 ms.
		computeWaitTimeAt( System.nanoTime() );
		long wait_time = _total_wait_time;
		if ( _busy_users > 0 )
			wait_time /= _busy_users;
		return wait_time / 1000000L;	// convert nanoseconds to milliseconds.
	}
	
	public int getBusyUsers()
	{
		return _busy_users;
	}
	
	public void resourceStartedAt( long start_time )
	{
		computeWaitTimeAt( start_time );
		_busy_users++;
	}
	
	public void resourceFinishedAt( long start_time, long finish_time )
	{
		if ( _busy_users <= 0 )
			throw new IllegalStateException( "an unstarted resource has finished" );
		computeWaitTimeAt( finish_time );
		// The sum holds each busy resource's (now - start), so the finished one contributes
		// exactly finish - start. For example, with one busy resource started at 100 and finished
		// at 600, 500 is added and then 500 is subtracted, leaving 0.
		_total_wait_time -= (finish_time - start_time);	// remove the finished resource's wait time from the total.
		_busy_users--;
	}

	private void computeWaitTimeAt( long current_time )
	{
		// With no busy users this only moves the timestamp, so idle periods add nothing to the
		// sum.
		_total_wait_time += (current_time - _last_wait_time_computation) * _busy_users;
		_last_wait_time_computation = current_time;
	}

	public void extract( Sample sample )
	{
		sample.setOptionalMetric( _users_column, _busy_users );
		// When nobody is busy, the wait time column is left unset rather than written as zero.
		if ( _busy_users == 0 )
		{
			assert _total_wait_time == 0;
			return;
		}
		
		sample.setOptionalMetric( _wait_time_column, getCurrentAverageWaitTimeMs() );
	}
	
	/**
	 * Copies only the three running fields; the column indexes stay those of this instance.
	 */
	public void copyStateFrom( AverageWaitTimeCalculator other )
	{
		_total_wait_time = other._total_wait_time;
		_last_wait_time_computation = other._last_wait_time_computation;
		_busy_users = other._busy_users;
	}
	
	private long _total_wait_time = 0;
	private long _last_wait_time_computation = 0;
	private int _busy_users = 0;
	private final int _wait_time_column;
	private final int _users_column;
}
