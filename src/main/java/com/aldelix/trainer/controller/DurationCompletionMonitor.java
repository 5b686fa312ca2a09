package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

/**
 * Determines if a test has run past its intended duration.
 * Compares current test duration based on start time from <code>LoadtestResult</code> and current
 * time against the configured <code>Duration</code> value.
 */
@Deprecated
public class DurationCompletionMonitor extends TestCompletionMonitor {

    /**
     * Construct instance.
     * 
     * @param test_result Result of test being monitored.
     * @param test_duration Duration that test should run.
     * @throws NullPointerException If <code>test_duration</code> is <code>null</code>.
     */
    public DurationCompletionMonitor( LoadtestResult test_result, Duration test_duration) {
        // Checked before any field is set; a null test_result instead fails at getStartTime().
        if( test_duration == null) throw new NullPointerException();
        // The start time is read once here, so later changes to the result do not move the
        // deadline.
        _start_time = test_result.getStartTime();
        _test_duration = test_duration;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int pollPercentComplete() {
        // Multiplying by 100 in long before dividing keeps precision: 150000 ms into a 600000 ms
        // duration gives 25. Values above 100 are returned once the duration is exceeded.
        return (int)(100 * (System.currentTimeMillis() - _start_time) / _test_duration.toMilliSeconds());
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean isComplete() {
        // Reaching the duration exactly counts as complete, matching a percentage of 100.
        if( System.currentTimeMillis() - _start_time >= _test_duration.toMilliSeconds()) {
            return true;
        } else {
            return false;
        }
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TestDurationConfiguration getSource() {
		return new FixedDurationConfiguration( _test_duration);
	}
	
	/** Duration that test should run. */
	protected final Duration _test_duration;
    /** Time when test started from result passed to constructor. */
	private long _start_time;
}
