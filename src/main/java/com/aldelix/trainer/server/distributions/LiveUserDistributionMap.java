/*
 * Tracks how many users each engine runs for each testcase of a load profile, together with each
 * engine's remaining capacity and a per-engine, per-testcase user limit. The constructor turns
 * profile weights into fractions and seeds the limits from the maximum repeats or from a large
 * default. Once attachTestStatusListeners has been called, metric processors rewrite capacities
 * and limits as live samples arrive. Writes to the capacities, the limits and the distribution
 * happen under _modification_lock, which the processors also take before writing.
 */
package com.aldelix.trainer.server.distributions;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.helpers.SelectiveSampleProcessor;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class LiveUserDistributionMap {
    
    /**
     * Current user counts; the repeat updater reads them to recompute limits.
     */
    private final UserDistributionMap _num_users;
    /**
     * Per engine and testcase; each row is either a copy of max_repeats or filled with
     * Integer.MAX_VALUE divided by the case count, so a default row sums to at most
     * Integer.MAX_VALUE (4 cases give 536870911 each, 2147483644 in total).
     */
    final int[][] _maximum_user_limits;
    /**
     * Set by callers or by EngineCapacityUpdater as total capacity minus current users.
     */
    final int[] _remaining_engine_capacities;

    private final int _num_engines;
    private final ITestcase [] _testcases;
    private final LoadProfile _profile;

    /**
     * Each entry is the profile weight divided by the total weight, so weights 1 and 3 become 0.25
     * and 0.75.
     */
    private final float[] _testcase_weight;
    /**
     * True where the matching max_repeats entry is positive; all false when max_repeats is null.
     */
    private final boolean[][] _user_required;
    
    /**
     * Held by reference; null means no repeat limits, and then no EngineRepeatUpdater is attached.
     */
    final int[][] _maximum_repeats;

    final Object _modification_lock;

    public LiveUserDistributionMap (int num_engines, LoadProfile profile, int[][] max_repeats) {
        _num_engines = num_engines;
        _profile = profile;

        // The entry's position in the profile list is its testcase index.
        final List<LoadProfileEntry> profile_entries = profile.getEntries();
        _testcases = new ITestcase[profile_entries.size()];
        _testcase_weight = new float[_testcases.length];
        final float total_testcase_weight = _profile.getTotalWeight();
        for (ListIterator<LoadProfileEntry> cases = profile_entries.listIterator(); cases.hasNext();) {
            int idx = cases.nextIndex();
            LoadProfileEntry entry = cases.next();
            _testcases[idx] = entry.getITestcase();
            _testcase_weight[idx] = entry.getWeight() / total_testcase_weight;
        }

        _user_required = new boolean[num_engines][_testcases.length];
        // max_repeats must be num_engines rows of exactly one entry per testcase; any mismatch
        // throws IllegalArgumentException with a message such as "3 != 2".
        if (max_repeats != null) {
            checkEqualDimensions(_user_required.length, max_repeats.length);
            for (int engine = _user_required.length-1; engine >= 0; engine--) {
                checkEqualDimensions(_user_required[engine].length, max_repeats[engine].length);
                for (int tc = _user_required[engine].length-1; tc >= 0; tc--) {
                    _user_required[engine][tc] = (max_repeats[engine][tc] > 0);
                }
            }
        }
        _maximum_user_limits = new int[_num_engines][_testcases.length];
        for (int engine = _maximum_user_limits.length-1; engine >= 0; engine--) {
            if (max_repeats != null) {
                System.arraycopy(max_repeats[engine], 0, _maximum_user_limits[engine], 0, max_repeats[engine].length);
            } else {
                Arrays.fill(_maximum_user_limits[engine], Integer.MAX_VALUE/_maximum_user_limits[engine].length);
            }
        }

        _maximum_repeats = max_repeats;
        _modification_lock = new Object();
        _remaining_engine_capacities = new int[_num_engines];
        _num_users = new UserDistributionMap(_num_engines, _testcases.length);
    }

    /**
     * @return array of weights indexed by integer
     * @deprecated
     */
    @Deprecated
    public float[] getTestcaseWeights () {
        // A copy, so callers cannot change the stored weights.
        return _testcase_weight.clone();
    }

    public double getTestcaseWeight (TestcaseIndex testcase_index) {
        return _testcase_weight[testcase_index.i];
    }

    public boolean[][] getUserRequired () {
        // The clone is shallow: its rows are the internal arrays, so writing into them changes
        // this object.
        return _user_required.clone();
    }

    public UserDistributionMap createEmptyUserDistributionMap () {
        return new UserDistributionMap(_num_users.getNumEngines(), _num_users.getNumCases());
    }

    private static void checkEqualDimensions (int first, int second) {
        if (first != second) {
            throw new IllegalArgumentException(new StringBuilder().append (first).append (" != ").append (second).toString());
        }
    }

    public void setRemainingEngineCapacities (int ... capacities) {
        synchronized (_modification_lock) {
            // The array must have exactly one entry per engine.
            checkEqualDimensions(_remaining_engine_capacities.length, capacities.length);
            System.arraycopy(capacities, 0, _remaining_engine_capacities, 0, capacities.length);
        }
    }

    public void setRemainingEngineCapacity (EngineIndex engine_index, int capacity) {
        synchronized (_modification_lock) {
            _remaining_engine_capacities[engine_index.i] = capacity;
        }
    }

    public int getEngineRemainingCapacity (EngineIndex engine_index) {
        synchronized (_modification_lock) {
            return _remaining_engine_capacities[engine_index.i];
        }
    }

    /**
     * @return array of engine capacities indexed by integer
     * @deprecated
     */
    @Deprecated
    public int[] getRemainingEngineCapacities () {
        synchronized (_modification_lock) {
            return _remaining_engine_capacities.clone();
        }
    }

    public void setUserDistribution (UserDistributionMap map) {
        synchronized (_modification_lock) {
            _num_users.setUserDistribution(map);
        }
    }

    public void addUsers (UserDistributionMap map) throws IllegalArgumentException {
        synchronized (_modification_lock) {
            _num_users.addUsers(map);
        }
    }

    public UserDistributionMap getUserDistribution () {
        // Returned directly and without the lock, so callers see later changes.
        return _num_users;
    }

    public String getTestcaseName (int index) {
        synchronized (_modification_lock) {
            return _testcases[index].getName();
        }
    }

    public int getNumCases () {
        return _num_users.getNumCases();
    }

    public int getNumEngines () {
        return _num_users.getNumEngines();
    }

    public int getTotalUsers () {
        return _num_users.getTotalUsers();
    }

    public void attachTestStatusListeners () {
        // The storage service lock is taken before _modification_lock, and this nesting order is
        // the one used here.
        synchronized (MetricStorageService.getModificationLock()) {
            LiveMetricService service = LiveMetricService.getActiveInstance();
            LoadtestResult test = service.getTest();
            synchronized (_modification_lock) {
                for (ListIterator<EngineMetricSetDefinition> engines = test.getDefinition().getEngineDefinition().getEngineList().listIterator(); engines.hasNext();) {
                    EngineMetricSetDefinition engine = engines.next();
                    // The engine's position in the test definition's engine list serves as its
                    // engine index.
                    service.subscribeTo(engine.getSetId(), new EngineCapacityUpdater(engines.previousIndex(), engine));
                    if (_maximum_repeats != null) {
                        // Repeat updaters are registered only when maximum repeats were given,
                        // since their limit formula reads _maximum_repeats.
                        for (ListIterator<ProfileEntryMetricSetDefinition> profiles = engine.getTestSummaryDefinition().getProfileEntryDefinitions().listIterator(); profiles.hasNext();) {
                            ProfileEntryMetricSetDefinition profile = profiles.next();
                            // The profile entry's position serves as the testcase index, matching
                            // the order of the load profile.
                            service.subscribeTo(profile.getSetId(), new EngineRepeatUpdater(engines.previousIndex(), profiles.previousIndex(), profile));
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes one limit as the engine's current users plus the repeats still allowed.
     */
    class EngineRepeatUpdater extends SelectiveSampleProcessor {

        private final int _engine_index;
        private final int _testcase_index;

        private final int _total_repeats_definition;

        public EngineRepeatUpdater (int engine, int testcase, ProfileEntryMetricSetDefinition def) {
            super(def);

            _engine_index = engine;
            _testcase_index = testcase;

            _total_repeats_definition = def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
            
            // A bitwise OR of ints is negative exactly when one of them is negative, so this
            // single test rejects any negative index.
            if ((_engine_index | _testcase_index | _total_repeats_definition) < 0) {
                throw new IllegalArgumentException();
            }
        }

        @Override
        protected void processSample (ISample sample) {
            final Object orepeats = sample.getMetric(_total_repeats_definition);
            // Samples without a numeric completion count leave the limit unchanged.
            if (!(orepeats instanceof Number)) {
                return;
            }

            final int repeats = ((Number)orepeats).intValue();
            synchronized (_modification_lock) {
                // For example, 5 current users, 100 maximum repeats and 40 completions give a
                // limit of 5 + 100 - 40 = 65.
                _maximum_user_limits[_engine_index][_testcase_index] = _num_users.getUsers(new EngineIndex(_engine_index), new TestcaseIndex(_testcase_index)) + _maximum_repeats[_engine_index][_testcase_index] - repeats;
            }
        }
    }

    class EngineCapacityUpdater extends SelectiveSampleProcessor {

        private final int _engine_users_definition;
        private final int _engine_capacity_definition;
        private final int _engine_identifier;

        public EngineCapacityUpdater (int engine_no, EngineMetricSetDefinition def) {
            super(def);

            _engine_users_definition = def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
            _engine_capacity_definition = def.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_TOTAL_CAP);

            // Same single-test check: a negative index for either metric throws.
            if ((_engine_users_definition|_engine_capacity_definition) < 0) {
                throw new IllegalArgumentException();
            }

            _engine_identifier = engine_no;
        }

        @Override
        protected void processSample (ISample sample) {
            final Object users = sample.getMetric(_engine_users_definition);
            final Object capacity = sample.getMetric(_engine_capacity_definition);

            // Both values must be numeric; otherwise the stored capacity is kept.
            if (!(users instanceof Number && capacity instanceof Number)) {
                return;
            }

            // For example, a total capacity of 200 with 150 users leaves 50.
            final int remaining = ((Number)capacity).intValue() - ((Number)users).intValue();
            synchronized (_modification_lock) {
                _remaining_engine_capacities[_engine_identifier] = remaining;
            }
        }
    }

    @Override
    public String toString() {
        // The testcase array is passed along so the output can show testcase names.
        return _num_users.toString(_testcases);
    }
}
