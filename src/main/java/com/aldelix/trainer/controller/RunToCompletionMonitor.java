package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.RunToCompletionConfiguration;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.CumulativeLongSampleSynchronizer;
import com.dalvinia.datamodel.metrics.helpers.LastSampleIntegerSynchronizer;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Determines if a test has run to completion by monitoring live performance counter values from the test.
 * <P>
 * Progress is measured from completed page counts when the test defines a <code>PAGES_COMPLETED</code>
 * counter, otherwise from profile repeat counts. A stepped test plan monitor is consulted as well.
 */
public class RunToCompletionMonitor extends TestCompletionMonitor {

    /**
     * Construct instance.
     * <P>
     * Test completion is reached when all test profiles have executed their maximum number of repeats,
     * or when the stepped test plan monitor reports completion.
     *
     * @param test_result Result of test being monitored.
     * @throws IllegalStateException If <code>LiveMetricService</code> is not monitoring <code>test_result</code>.
     */
    public RunToCompletionMonitor( LoadtestResult test_result) {
        // Check that LiveMetricService is monitoring requested test result
        LiveMetricService metric_service = LiveMetricService.getActiveInstance();
        // The listeners below subscribe to the active service, so a monitor for any other test
        // would never receive its counters.
        if( !metric_service.getTest().equals( test_result)) {
            throw new IllegalStateException("LiveMetricService not configured to monitor requested test");
        }

        // Check for PAGES_COMPLETED counter in test summary definition
        TestSummaryMetricDefinition test_def = test_result.getDefinition().getTestSummaryDefinition();
        AtomicLong compl_count = null;
        // A negative index means the counter is absent. _pages_completed then stays null, which
        // makes pollPercentComplete() use the repeat-based estimate.
        int idx = test_def.findDefinitionIndex( PredefinedMetricDefinition.PAGES_COMPLETED);
        if( idx >= 0) {
            compl_count = new AtomicLong();
            // Keeps compl_count updated from the PAGES_COMPLETED counter at idx.
            metric_service.subscribeTo( test_def.getSetId(), new CumulativeLongSampleSynchronizer( idx, compl_count));
        } else {
            Debug.log.out("RunToCompletionMonitor - test "+test_result.getName()+" does not define PAGES_COMPLETED counter, using repeats");
        }
        _pages_completed = compl_count;

        // Find all test profiles and record their TOTAL_COMPLETIONS and repeat counts
        // While looping, total the test case pages to arrive at the total required page completions
        List<ProfileEntryMetricSetDefinition> profile_defs = test_def.getProfileEntryDefinitions();
        long requirement = 0;
        // Both arrays are sized from the profile list, so index i refers to the same profile in
        // each.
        _required_profile_repeats = new int[profile_defs.size()];
        _completed_profile_repeats = new AtomicInteger[_required_profile_repeats.length];
        ListIterator<ProfileEntryMetricSetDefinition> itor = profile_defs.listIterator();
        while( itor.hasNext()) {
            // Capture profile entry definition and retrieve entry
            ProfileEntryMetricSetDefinition profile_def = itor.next();
            LoadProfileEntry profile = profile_def.getProfileEntry();
            // Record maximum repeats of the profile entry and create its completion counter
            int max_repeats = profile.getMaximumRepeats();
            // After next(), previousIndex() is the index of the entry just returned, which keeps
            // array positions in list order.
            int profile_idx = itor.previousIndex();
            _required_profile_repeats[profile_idx] = max_repeats;
            AtomicInteger completions = new AtomicInteger();
            _completed_profile_repeats[profile_idx] = completions;
            // The cast to long stops int overflow in the product: 40 pages run 1000 times adds
            // 40000.
            requirement += (long) profile.getITestcase().getNumberPages() * max_repeats;
            // Install update listener
            LastSampleIntegerSynchronizer sync = new LastSampleIntegerSynchronizer ( profile_def,
                    PredefinedMetricDefinition.TOTAL_COMPLETIONS, completions);
            // Each profile's TOTAL_COMPLETIONS sample is written into that profile's own counter
            // from the arrays.
            metric_service.subscribeTo( profile_def.getSetId(), sync);
        }
        
        // Total pages required across all profiles
        _required_page_completions = requirement;

        // Built last. It looks up the active test plan only when polled.
        _alternate_monitor = new SteppedTestPlanCompletionMonitor( test_result);
    }

    @Override
    public int pollPercentComplete() {
        long requirement = _required_page_completions;
        long completed;
        // Without a page counter, progress falls back to summed repeats: maximums {10, 20} and
        // completions {6, 9} give 15 * 100 / 30 = 50.
        if( _pages_completed != null && requirement > 0) {
            completed = _pages_completed.get();
        } else {
            // Get total of each repeat and completion to estimate progress
            requirement = ArrayUtils.longSum( _required_profile_repeats);
            completed = ArrayUtils.longSum( _completed_profile_repeats);
        }
        int result = requirement == 0 ? 100 : (int)(completed * 100 / requirement);
        // Whichever monitor is further along sets the reported value.
        result = Math.max( _alternate_monitor.pollPercentComplete(), result);
        return result;
    }

    /**
     * A finished stepped plan ends the test even when profiles still have repeats left.
     */
    @Override
	public boolean isComplete() {
    	// Look for stepped test plan duration elapsed
    	if( _alternate_monitor.isComplete()) {
    		return true;
    	}
    	// Look for all profiles finished
        for( int idx = _required_profile_repeats.length - 1; idx >= 0; --idx) {
            // Completion depends only on repeat counts, never on the page count. With no profiles,
            // nothing is unfinished and the test counts as complete.
            if( _completed_profile_repeats[idx].get() < _required_profile_repeats[idx]) {
                return false;
            }
        }
        return true;
    }
	
	@Override
	public TestDurationConfiguration getSource() {
		// A new configuration is returned on every call.
		return new RunToCompletionConfiguration();
	}
    
    /** Maximum repeats for each test profile, identified by index. */
    private final int[] _required_profile_repeats;
    /** Completion counters for each test profile, identified by index. */
    private final AtomicInteger[] _completed_profile_repeats;
    /** Total number of test pages that must be completed by all test profiles. */
    private final long _required_page_completions;
    /** Counts pages completed by all agents when available as a performance counter. */
    private final AtomicLong _pages_completed;
    /** Stepped test plan completion monitor consulted alongside the profile counts. */
    private final SteppedTestPlanCompletionMonitor _alternate_monitor;
}
