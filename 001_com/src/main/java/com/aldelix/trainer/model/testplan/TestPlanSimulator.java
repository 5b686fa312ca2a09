package com.aldelix.trainer.model.testplan;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Executes a Test Plan, accepting or preventing the different actions the test can perform.
 * User ramps are kept in an ordered set.
 * When requesting completions in a range of time, they are evaluated as a series of single-point
 * samples.
 */
public class TestPlanSimulator
{
    private final ILiveTestPlan _plan;
    private long _elapsed_time_milliseconds = -1;
    private long _committed_user_level = 0;
    private TreeSet<AcceleratedVUCluster> _vus = new TreeSet<AcceleratedVUCluster>();
    private boolean _stopped = false;
    private long _max_observed_users = 0;
    private CompletionEstimator _estimator;
    private long _user_cap = 0;

    public interface CompletionEstimator
    {
        public long estimateCompletions(TestPlanSimulator sim);
    };

    public TestPlanSimulator(final ILiveTestPlan plan, CompletionEstimator estimator)
    {
        // store
        _plan = plan;
        _estimator = estimator;
    }

    /**
     * Moves the simulated test time from the current point onwards. Rejects moving backwards or
     * moving after the test has stopped.
     */
    public void setTestTime(long time)
    {
        // The stopped check comes first, so a stopped test rejects every time, even a later one.
        if (_stopped)
        {
            throw new IllegalStateException("Test is stopped.");
        }
        else if (time < _elapsed_time_milliseconds)
        {
            // An equal time is allowed, so simulate can run again at the same instant. The -1
            // start accepts any first time of zero or more.
            throw new IllegalStateException("Invalid time traveling.");
        }

        // set
        _elapsed_time_milliseconds = time;
    }

    /**
     * Executes the test plan's actions and returns false if the test is requested to stop
     */
    public boolean simulate(long time)
    {
        // set time
        setTestTime( time );

        // invoke test plan
        _plan.performTestActions( getTestPlanBridge() );

        // terminate?
        return _stopped == false;
    }

    public ITestPlanBridge getTestPlanBridge()
    {
        return new ITestPlanBridge()
        {
            @Override
            public long getTimeIntoTest()
            {
                return _elapsed_time_milliseconds;
            }

            @Override
            public long getCommittedUsers()
            {
                return _committed_user_level;
            }

            // users is the absolute target level and duration is the ramp length in ms. A target
            // of 0 is ignored, so this call never ramps down to zero.
            @Override
            public void adjustUsers(long users, long duration)
            {
                // optimize out
                if (users == 0)
                {
                    // nothing committed
                    return;
                }
                else if (_stopped)
                {
                    // nothing committed
                    return;
                }

                // users cap?
                if (_user_cap > 0)
                {
                    // The cap limits the target but never goes below the committed level; a lower
                    // request still ramps down. Example: cap 50, committed 80, request 100 gives 80
                    // and a zero diff. A cap of 0 or less means no cap.
                    users = Math.min( users, Math.max( _committed_user_level, _user_cap ) );
                }

                // create ramp
                AcceleratedVUCluster cluster = new AcceleratedVUCluster( new VUCluster( _elapsed_time_milliseconds, _elapsed_time_milliseconds + duration, users - _committed_user_level ), getVUsAtTime( _elapsed_time_milliseconds ) );

                // verify it's not overlapping with an existing ramp and add to the tree
                if (_vus.contains(cluster))
                {
                    // This rejects a new ramp that starts while an earlier ramp is still running,
                    // or that starts or ends at the same instant as one.
                    throw new IllegalStateException("Added two ramps with overlapping intervals.");
                }
                _vus.add( cluster );

                // move level accordingly
                _committed_user_level = users;
                _max_observed_users = Math.max( _max_observed_users, _committed_user_level );
            }

            @Override
            public void stopTest()
            {
                _stopped = true;
            }

            @Override
            public long getTotalCompletions()
            {
                return _estimator.estimateCompletions(TestPlanSimulator.this);
            }
        };
    }

    public long getVUsAtTime(long time)
    {
        // floor returns the latest ramp that ends at or before this time, or that covers it. A
        // null result means no ramp has started yet.
        AcceleratedVUCluster d = _vus.floor(createCursor(time));
        if (d == null)
        {
            return 0;
        }
        // Each ramp stores the VU level at its start, so one ramp gives the absolute level.
        // Example: a ramp from 0 to 100 users over 0..10000 ms gives 0+50 at 5000. A ramp from 100
        // to 40 users over 20000..30000 gives 100-30=70 at 25000.
        return d._users_at_start_of_ramp + d._cluster.getVUsAtTime( time );
    }

    public long getCompletionsAtTime(long testcase_duration, long end_time)
    {
        // The sample step is at least 1 s, at least one test case long, and gives at most about
        // ten samples. Example: end 60000, test case 2000 gives dt 6000, with samples at
        // 6000..54000.
        final long dt = Math.max( 1000, Math.max( testcase_duration, end_time / 10 ) );
        long completions = 0;
        long last_user_count = 0;
        for (long e = dt; e < end_time; e += dt)
        {
            final long users = getVUsAtTime( e );
            // This is trapezoidal area, user-ms divided by the test case length. The first step
            // pairs with 0 users. testcase_duration must be non-zero or the division throws. Each
            // step truncates.
            completions += ((last_user_count + users) * dt / testcase_duration / 2);
            last_user_count = users;
        }
        return completions;
    }

    public long getElapsedTime()
    {
        return _elapsed_time_milliseconds;
    }

    public long getMaxUsers()
    {
        return _max_observed_users;
    }

    //-------------------------------------------------------------------------------------
    // Users cap
    //-------------------------------------------------------------------------------------
    public void setUserCap(long cap)
    {
        _user_cap = cap;
    }

    public long getUserCap()
    {
        return _user_cap;
    }

    //-------------------------------------------------------------------------------------
    // Users ramp simulation helpers
    //-------------------------------------------------------------------------------------
    private static class VUCluster
    {
        long _milliseconds_started;
        long _milliseconds_ended;
        long _vu_diff;

        public VUCluster(long started, long ended, long vu_diff)
        {
            _milliseconds_started = started;
            _milliseconds_ended = ended;
            _vu_diff = vu_diff;
        }

        public long getVUsAtTime(long time)
        {
            if (time > _milliseconds_ended)
            {
                return _vu_diff;
            }
            else if (time < _milliseconds_started)
            {
                return 0;
            }
            // This is linear interpolation. For a zero-length ramp queried at its own time, the
            // division is 0/0, giving NaN, which casts to 0.
            return (long) (((double)(time - _milliseconds_started)) / (_milliseconds_ended - _milliseconds_started) * _vu_diff);
        }
    }

    private class AcceleratedVUCluster implements Comparable<AcceleratedVUCluster>{
        private VUCluster _cluster;
        private long _users_at_start_of_ramp;

        public AcceleratedVUCluster(VUCluster cluster, long users_at_start_of_ramp)
        {
            _cluster = cluster;
            _users_at_start_of_ramp = users_at_start_of_ramp;
        }

        /**
         * Ramps that share a start, share an end or overlap compare as equal. This lets the set's
         * contains call detect overlaps and lets floor find the ramp that covers a time.
         */
        @Override
        public int compareTo(AcceleratedVUCluster tmp)
        {
            if (_cluster._milliseconds_started == tmp._cluster._milliseconds_started)
            {
                return 0;
            }
            else if (_cluster._milliseconds_ended == tmp._cluster._milliseconds_ended)
            {
                return 0;
            }
            else if (_cluster._milliseconds_started >= tmp._cluster._milliseconds_ended)
            {
                return 1;
            }
            else if (_cluster._milliseconds_ended <= tmp._cluster._milliseconds_started)
            {
                return -1;
            }
            return 0;
        }
    }

    // ---------------------------------------------------------------------------
    // Creates a cursor that helps find the nearest previous ramp that contains
    // the specified time
    // ---------------------------------------------------------------------------
    private AcceleratedVUCluster createCursor(long time)
    {
        // compareTo only reads the start and end, so this start level never affects the lookup.
        // The cursor is a zero-length ramp at the given time.
        return new AcceleratedVUCluster( new VUCluster( time, time, 0 ), Long.MIN_VALUE / 2 );
    }

    // ---------------------------------------------------------------------------
    // TestCase based completion estimators, for different type of tests
    // ---------------------------------------------------------------------------
    public static CompletionEstimator singleTestCaseCompletionEstimator(final long testcase_duration)
    {
        return new CompletionEstimator()
        {
            @Override
            public long estimateCompletions(TestPlanSimulator sim)
            {
                return sim.getCompletionsAtTime( testcase_duration, sim.getElapsedTime() );
            }
        };
    }


    private static class CachedLoadProfileEntry{
        private long _weight;
        /**
         * Long.MIN_VALUE marks a duration that has not been computed yet.
         */
        private long _duration_estimate = Long.MIN_VALUE;
        private LoadProfileEntry _back;

        public CachedLoadProfileEntry(LoadProfileEntry entry)
        {
            _back = entry;
            _weight = entry.getWeight();
        }

        public long estimateDuration()
        {
            if (_duration_estimate == Long.MIN_VALUE)
            {
                _duration_estimate = _back.getITestcase().estimateDuration( _back.getSpeed().getDownloadSpeedBitsPerSec(), 1E07, _back.getThinkTimeGenerator() );
            }
            return _duration_estimate;
        }

        public long getWeight()
        {
            return _weight;
        }
    }

    /**
     * Calculates number of completions based on a target weight calculation
     * on different user-mix scenarios.
     */
    public static CompletionEstimator multipleTestCaseCompletionEstimator(LoadProfile profile)
    {
        final List<CachedLoadProfileEntry> _entries = new ArrayList<CachedLoadProfileEntry>();
        long minimum_duration = Long.MAX_VALUE;
        for (LoadProfileEntry lpe : profile.getEntries())
        {
            CachedLoadProfileEntry entry = new CachedLoadProfileEntry( lpe );
            _entries.add( entry );
            // Every entry's duration is computed here, eagerly. With no entries the minimum stays
            // Long.MAX_VALUE, so the estimator keeps returning 0.
            minimum_duration = Math.min( minimum_duration, entry.estimateDuration() );
        }
        final long total_weight = profile.getTotalWeight();
        final long minimum_duration1 = minimum_duration;
        return new CompletionEstimator()
        {
            private long _last_completions = 0;
            // Starting at 0 means nothing is computed until the shortest test case duration has
            // elapsed.
            private long _last_millis = 0;

            @Override
            public long estimateCompletions(TestPlanSimulator sim)
            {
                // reuse the last value until at least the shortest test case duration has passed
                if (sim.getElapsedTime() - _last_millis < minimum_duration1)
                {
                    return _last_completions;
                }

                // Each entry counts completions as if all users ran its test case, then takes its
                // weight's share. total_weight must be non-zero.
                long completions = 0;
                for (CachedLoadProfileEntry entry : _entries)
                {
                    // Calculate current completions, based on current user mix
                    completions += sim.getCompletionsAtTime( entry.estimateDuration(), sim.getElapsedTime() ) * entry.getWeight() / total_weight;
                }

                // save for continuous calculation
                _last_completions = completions;
                _last_millis = sim.getElapsedTime();
                return completions;
            }
        };
    }

}
