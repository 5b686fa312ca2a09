package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitors test end based on user distribution map finishing.
 * <P>
 * Test is considered finished if and when all active users in the
 * specified map have completed.
 */
class FinishUsersCompletionMonitor extends TestCompletionMonitor {

    /**
     * Construct instance.
     * <P>
     * Installs listener in <code>LiveMetricService</code> to track
     * <code>TOTAL_USERS</code> value.
     * 
     * @param user_map Map to monitor.
     */
	public FinishUsersCompletionMonitor( LiveUserDistributionMap user_map) {
		// The field initializer has already created _active_users, so setting it to the total here
		// makes progress start at 0 before any sample arrives.
		_total_users = user_map.getUserDistribution().getTotalUsers();
		_active_users.set( _total_users);

		// Synchronize persistence
		synchronized( MetricStorageService.getModificationLock()) {
		    LiveMetricService service = LiveMetricService.getActiveInstance();
    		TestSummaryMetricDefinition test_def = service.getTest().getDefinition().getTestSummaryDefinition();
		    try {
    		    // Install update listener
                MetricSetListener listener = new LastSampleIntegerSynchronizer( test_def, PredefinedMetricDefinition.TOTAL_USERS, _active_users);
                service.subscribeTo( test_def.getSetId(), listener);
                // Prime the listener
                IMetricSet test_set = service.getLiveSetMap().getSet( test_def.getSetId());
                ISample sample = test_set.getLastSample();
                // Priming pushes the latest stored sample through the listener, so users who
                // finished before this monitor existed are counted. With no sample yet, the total
                // from the map stays.
                if( sample != null) listener.sampleAdded( test_set, sample);
		    } catch( IllegalArgumentException iae) {
		        // No way to monitor users, treat the test as finished
		        Debug.log.out("FinishUsersCompletionMonitor - unable to monitor test results", iae);
		        // Zero active users makes isComplete() true and pollPercentComplete() report 100
		        // at once.
		        _active_users.set(0);
		    }
    	}
	}

	/**
	 * {@inheritDoc}
     * 
     * @return Number of users that have completed, as an integer percentage.
	 */
	@Override
	public int pollPercentComplete() {
	    // For example, 50 users with 20 still active gives 30 * 100 / 50 = 60.
	    if( _total_users == 0) return 100;
	    return (_total_users - _active_users.get()) * 100 / _total_users;
	}

	/**
	 * {@inheritDoc}
     * 
     * @return <code>true</code> if specified map finished, <code>false</code> if any users do not report as complete.
	 */
	@Override
	public boolean isComplete() {
	    // A negative count is treated as finished as well.
	    if( _active_users.get() <= 0) return true;
	    else return false;
	}

	/**
	 * {@inheritDoc}
     * 
     * @return <code>null</code>.
	 */
	@Override
	public TestDurationConfiguration getSource() {
		// No configurable definition matches this monitor, which the base contract allows.
		return null;
	}

	/** Number of active users from map. */
	private final AtomicInteger _active_users = new AtomicInteger();
	/** Number of users configured at start of test. */
	private final int _total_users;

}
