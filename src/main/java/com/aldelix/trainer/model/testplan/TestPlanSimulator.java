/*
 * Estimates how many virtual users a live test plan would have over time, without running it. Each
 * simulate call moves the clock forward and lets the plan act through a bridge. adjustUsers stores
 * each change in user level as a linear ramp, kept in a TreeSet ordered by time, and getVUsAtTime
 * finds the ramp covering or preceding a moment and adds its interpolated change to the user count
 * at the ramp's start. Completions are estimated by integrating user levels over time and dividing
 * by a test case duration, through pluggable CompletionEstimator objects. Time may only move
 * forward, and nothing changes after the plan stops the test.
 */
package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public
class TestPlanSimulator
{
    private final ILiveTestPlan _plan;

    /**
     * The estimator is consulted only through the bridge's getTotalCompletions.
     */
    public TestPlanSimulator(ILiveTestPlan plan, CompletionEstimator estimator)
    {
        _plan = plan;
        _estimator = estimator;
    }

    /**
     * Rejects calls after a stop and any time earlier than the current one, while the same time is
     * accepted again.
     */
    public void setTestTime(long milliseconds)
    {
        if (_stopped)
            throw new IllegalStateException("Test is stopped.");

        if (milliseconds < _elapsed_time_milliseconds)
            throw new IllegalStateException("Invalid time traveling.");

        _elapsed_time_milliseconds = milliseconds;
    }

    /**
     * @return false if the test is stopped.
     */
    public boolean simulate(long milliseconds)
    {
        // Once the test has stopped, a further call throws from setTestTime instead of returning
        // false.
        setTestTime(milliseconds);

        _plan.performTestActions(getTestPlanBridge());

        return !_stopped;
    }

    /**
     * Each call returns a new bridge object, but all bridges read and change this simulator's
     * shared state.
     */
    public ITestPlanBridge getTestPlanBridge()
    {
        return new ITestPlanBridge()
        {
            public long getTimeIntoTest()
            {
                return _elapsed_time_milliseconds;
            }

            public long getCommittedUsers()
            {
                return _committed_user_level;
            }

            public void adjustUsers(long num_users, long duration)
            {
                if (num_users == 0L)
                    return;

                // Requests made after the test has stopped are ignored.
                if (_stopped)
                    return;

                // A positive cap limits the target but never drops it below the committed level,
                // e.g. committed 10, cap 8, target 20 gives 10; a lower target still ramps down.
                // A cap of zero or below leaves the target unchanged.
                if (_user_cap > 0)
                    num_users = Math.min(num_users, Math.max(_committed_user_level, _user_cap));

                // The new ramp starts from the actual level now, even if a previous ramp is still
                // in progress. Its size is the target minus the committed level: with 10 users
                // committed and a target of 30 over 5000 ms, the ramp adds 20 users, so 20 users
                // are reached halfway through.
                long existing_vus = getVUsAtTime(_elapsed_time_milliseconds);

                // contains relies on compareTo, which treats overlapping intervals, and intervals
                // that share a start or an end, as equal.
                AcceleratedVUCluster vus_to_add = new AcceleratedVUCluster(new VUCluster(_elapsed_time_milliseconds, _elapsed_time_milliseconds + duration, num_users - _committed_user_level), existing_vus);

                // Ramps must not overlap:
                if (_vus.contains(vus_to_add))
                    throw new IllegalStateException("Added two ramps with overlapping intervals.");

                _vus.add(vus_to_add);

                // The committed level records the target after the cap has been applied.
                _committed_user_level = num_users;
                _max_observed_users = Math.max(_max_observed_users, _committed_user_level);
            }

            public void stopTest()
            {
                _stopped = true;
            }

            public long getTotalCompletions()
            {
                return _estimator.estimateCompletions(TestPlanSimulator.this);
            }
        };
    }

    public long getVUsAtTime(long milliseconds)
    {
        // The cursor is a zero-length interval, so floor returns the ramp that contains the time
        // or, failing that, the last ramp that ended before it. Take ramps [0,1000] adding 10
        // users from 0 and [2000,3000] adding 5 from 10. At 1500 ms this gives 0+10=10, and at
        // 2500 ms it gives 10+2=12. Before the first ramp, floor finds nothing and the result is
        // 0.
        AcceleratedVUCluster head = _vus.floor(createCursor(milliseconds));

        if (head == null)
            return 0;

        return head._users_at_start_of_ramp + head._cluster.getVUsAtTime(milliseconds);
    }

    /**
     * Applies the trapezoid rule at a polling step of at least 1000 ms, at least one test case
     * duration and at least a tenth of the span. For a 2000 ms test case, 30000 ms of elapsed time
     * and a constant 10 users, polls fall at 3000 ms to 27000 ms: the first adds 7 and the other
     * eight add 15 each, for 127. Time after the last poll is not counted.
     */
    public long getCompletionsAtTime(long testcase_duration, long milliseconds)
    {
        long result = 0;
        long polling_rate = Math.max(1000, Math.max(testcase_duration, milliseconds / 10));

        long prev_user_level = 0;

        for (long poll_millis = polling_rate; poll_millis < milliseconds; poll_millis += polling_rate)
        {
            long next_user_level = getVUsAtTime(poll_millis);

            result += (prev_user_level + next_user_level) * polling_rate / testcase_duration / 2;

            prev_user_level = next_user_level;
        }

        return result;
    }

    public long getElapsedTime()
    {
        return _elapsed_time_milliseconds;
    }

    public long getMaxUsers()
    {
        return _max_observed_users;
    }

    /**
     * A cap of zero or below means adjustUsers applies no cap.
     */
    public void setUserCap(long user_cap)
    {
        _user_cap = user_cap;
    }

    public long getUserCap()
    {
        return _user_cap;
    }

    /**
     * Holds ramps that adjustUsers keeps from overlapping, ordered by their time intervals.
     */
    private TreeSet<AcceleratedVUCluster> _vus = new TreeSet<AcceleratedVUCluster>();

    /**
     * Pairs a ramp's relative change with the absolute user level at the moment it began.
     */
    private class AcceleratedVUCluster implements Comparable<AcceleratedVUCluster>
    {
        private VUCluster _cluster;
        private long _users_at_start_of_ramp;

        public AcceleratedVUCluster(VUCluster cluster, long users_at_start_of_ramp)
        {
            _cluster = cluster;
            _users_at_start_of_ramp = users_at_start_of_ramp;
        }

        /**
         * Abutting intervals stay distinct: [0,1000] orders before [1000,2000], because the second
         * one's start is at least the first one's end.
         */
        public int compareTo(AcceleratedVUCluster arg)
        {
            if (_cluster._milliseconds_started == arg._cluster._milliseconds_started)
                return 0;

            if (_cluster._milliseconds_ended == arg._cluster._milliseconds_ended)
                return 0;

            if (_cluster._milliseconds_started >= arg._cluster._milliseconds_ended)
                return 1;

            if (_cluster._milliseconds_ended <= arg._cluster._milliseconds_started)
                return -1;

            return 0; // intersection.
        }
    }

    private AcceleratedVUCluster createCursor(long millis)
    {
        // The cursor's base is never read; only its interval matters for floor.
        return new AcceleratedVUCluster(new VUCluster(millis, millis, 0), Long.MIN_VALUE / 2);
    }

    /**
     * Starting at -1 lets the first setTestTime accept time 0.
     */
    private long _elapsed_time_milliseconds = -1L;
    private long _committed_user_level = 0;

    private boolean _stopped = false;
    private long _max_observed_users = 0;

    private CompletionEstimator _estimator;
    private long _user_cap = 0;

    private static class VUCluster
    {
        long _milliseconds_started;
        long _milliseconds_ended;
        long _vu_diff;

        public VUCluster(long start, long end, long diff)
        {
            _milliseconds_started = start;
            _milliseconds_ended = end;
            _vu_diff = diff;
        }

        /**
         * Before the ramp it contributes nothing, after the ramp it contributes the full change,
         * and between the two it interpolates linearly, truncating toward zero.
         */
        public long getVUsAtTime(long milliseconds)
        {
            if (milliseconds > _milliseconds_ended)
                return _vu_diff;

            if (milliseconds < _milliseconds_started)
                return 0;

            double fraction = (double) (milliseconds - _milliseconds_started) / (_milliseconds_ended - _milliseconds_started);

            return (long) (fraction * _vu_diff);
        }
    }

    /**
     * Integrates the whole elapsed time again on every call, without caching.
     */
    public static CompletionEstimator singleTestCaseCompletionEstimator(final long testcase_duration)
    {
        return new CompletionEstimator()
        {
            public long estimateCompletions(TestPlanSimulator estimator)
            {
                return estimator.getCompletionsAtTime(testcase_duration, estimator.getElapsedTime());
            }
        };
    }

    /**
     * Stores an entry's weight when constructed and computes its duration estimate lazily, the
     * first time it is asked.
     */
    private static class CachedLoadProfileEntry
    {
        public CachedLoadProfileEntry(LoadProfileEntry back)
        {
            _back = back;

            _weight = back.getWeight();
        }

        public long estimateDuration()
        {
            if (_duration_estimate == Long.MIN_VALUE)
            {
                // Estimated once with a fixed size figure of 1e7 and then cached.
                _duration_estimate = _back.getITestcase().estimateDuration(_back.getSpeed().getDownloadSpeedBitsPerSec(), 1e7, _back.getThinkTimeGenerator());
            }

            return _duration_estimate;
        }

        public long getWeight()
        {
            return _weight;
        }

        /**
         * Long.MIN_VALUE marks an estimate that has not yet been computed.
         */
        private long _duration_estimate = Long.MIN_VALUE;
        private long _weight;
        private LoadProfileEntry _back;
    }

    /**
     * Calls each entry's duration estimate once when built, which fills the cache and gives the
     * shortest test case duration.
     */
    public static CompletionEstimator multipleTestCaseCompletionEstimator(LoadProfile load_profile)
    {
        final List<CachedLoadProfileEntry> _entries = new ArrayList<CachedLoadProfileEntry>();

        long min_duration = Long.MAX_VALUE;

        for (LoadProfileEntry entry : load_profile.getEntries())
        {
            CachedLoadProfileEntry cached_entry = new CachedLoadProfileEntry(entry);
            _entries.add(cached_entry);

            min_duration = Math.min(min_duration, cached_entry.estimateDuration());
        }

        final long total_weight = load_profile.getTotalWeight();
        final long minimum_duration = min_duration;

        return new CompletionEstimator()
        {
            public long estimateCompletions(TestPlanSimulator estimator)
            {
                // A new estimate is computed only after the clock has moved at least the shortest
                // duration since the last one. With a 5000 ms minimum and a last estimate at 20000
                // ms, a request at 23000 ms returns the cached value. Requests before the minimum
                // duration has elapsed return the initial 0.
                if (estimator.getElapsedTime() - _last_millis < minimum_duration)
                {
                    // Cached.
                    return _last_completions;
                }

                long completions = 0;

                for (CachedLoadProfileEntry entry : _entries)
                {
                    long testcase_duration = entry.estimateDuration();

                    // Each entry counts by its share of the total weight, with integer division.
                    // With weights 3 and 1, an entry with 100 completions contributes 100*3/4=75.
                    completions += estimator.getCompletionsAtTime(testcase_duration, estimator.getElapsedTime()) * entry.getWeight() / total_weight;
                }

                _last_completions = completions;
                _last_millis = estimator.getElapsedTime();

                return completions;
            }

            private long _last_completions = 0;
            private long _last_millis = 0;
        };
    }

    public interface CompletionEstimator
    {
        public long estimateCompletions(TestPlanSimulator estimator);
    }
}
