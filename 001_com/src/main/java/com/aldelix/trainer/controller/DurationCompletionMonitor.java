/*
 * Reports progress for a load test that runs for a fixed wall-clock time. It compares the time
 * elapsed since the result's recorded start with the configured duration, and reads the clock
 * again on every call.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

@Deprecated
public class DurationCompletionMonitor extends TestCompletionMonitor
{
	public DurationCompletionMonitor(LoadtestResult result, Duration duration)
	{
		if(duration == null)
			throw new NullPointerException();
		_start_time = result.getStartTime();
		_test_duration = duration;
	}
	
	@Override
	public int pollPercentComplete()
	{
		// For example, a 600000 ms duration with 150000 ms elapsed gives 100*150000/600000 = 25.
		// The value keeps rising past 100 once the time is up.
		return (int)(100 * (System.currentTimeMillis() - _start_time) / 
				_test_duration.toMilliSeconds());
	}

	@Override
	public boolean isComplete()
	{
		return System.currentTimeMillis() - _start_time >= _test_duration.toMilliSeconds();
	}
	
	@Override
	public TestDurationConfiguration getSource()
	{
		return new FixedDurationConfiguration(_test_duration);
	}
	
	private long _start_time;
	protected final Duration _test_duration;

}
