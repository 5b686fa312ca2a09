/*
 * Describes a load profile (a starting user count, ramp and hold durations, a fixed or percentage
 * step and an optional ceiling) and turns it into a chain of live steps that drive a load test.
 * createTestPlan copies the settings and returns an InitialRamp. Each call to performTestActions
 * on the current step returns null while that step continues, or returns the step that getNextStep
 * picks to replace it. InitialRamp leads into alternating Ramp and Hold steps and then repeated
 * HoldUntilEndOfTest steps. Every step stops the test once the total test time is reached, and
 * reports completed, current and upcoming steps to the listener; static helpers keep default
 * values in load_profiles.txt.
 */
package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener.EventType;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.util.Duration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

/*

##############################################################

RAMP:  Ramp To N VUs

    "Ramp To (initial) VUs"

RAMP_RULE:  Ramp By N VUs Up To M VUs

    Ramp To (initial) VUs
    Hold For T Minutes
    Ramp By N VUs

RAMP_RULE:  Ramp By N VUs

    Ramp To (initial) VUs
    Hold For T Minutes
    Ramp By M % of VUs

##############################################################

Ramp
Hold
Ramp
Hold
.
.
.

*/

public class LegacyTestPlan implements ISteppedTestPlanFactory, Cloneable, Serializable {

    /**
     * Leaves every count and duration at zero and the maximum at -1, which
     * getEffectiveMaximumUsers treats as no explicit ceiling; createDefault is the constructor
     * that fills in usable values.
     */
    public LegacyTestPlan() {}

    /**
     * Delegates to the copy constructor rather than Object.clone, so the result is built from the
     * seven settings fields listed there.
     */
    public Object clone() {
        return new LegacyTestPlan(this);
    }

    public LegacyTestPlan(LegacyTestPlan orig) {
        _hold_milliseconds = orig._hold_milliseconds;
        _initial_vus = orig._initial_vus;
        _maximum_vus = orig._maximum_vus;
        _ramp_milliseconds = orig._ramp_milliseconds;
        _loadtest_milliseconds = orig._loadtest_milliseconds;
        _vus_per_ramp = orig._vus_per_ramp;
        _exponential_per_ramp = orig._exponential_per_ramp;
    }

    /**
     * Each setting falls back on its own to 5 starting users, 60000 ms ramp and hold, 5 users per
     * ramp and a ceiling of 25, and each lookup rereads the file. The test length is fixed at 15
     * minutes (900000 ms) and is not read from the file, and no percentage step is set.
     */
    public static LegacyTestPlan createDefault() {
        LegacyTestPlan result = new LegacyTestPlan();
        result._initial_vus = getValueFromKey(CONSTANT_USERS , 5L);
        result._ramp_milliseconds = getValueFromKey(RAMP_DURATION, 60000L);
        result._hold_milliseconds = getValueFromKey(HOLD_DURATION, 60000L);
        result._vus_per_ramp = getValueFromKey(RAMP_USERS, 5L);
        result._maximum_vus = getValueFromKey(MAX_USERS, 25L);
        result._loadtest_milliseconds = 15 * 60 * 1000L;
        return result;
    }
    
    public String toString() {
        return toTranslatableText().toString();
    }
    /**
     * With both step sizes zero the plan only ramps to the initial count. Otherwise the larger
     * step is shown: setExponentialVUs(10) leaves the ramp step at 1, so max(1, 10) gives "10%". A
     * positive maximum selects the wording that also names the ceiling.
     */
    public TranslatableText toTranslatableText() {
        if (getRampVUs() == 0L && getExponentialVUs() == 0L) {
            return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_to_K", new Serializable[] { getInitialVUs() });
        }
        String vus = Long.toString(Math.max(getRampVUs(), getExponentialVUs()));
        if (getExponentialVUs() > 0) {
            vus += "%";
        }
        if (getMaximumVUs() > 0) {
            return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_by_N_to_K", new Serializable[] { vus, getMaximumVUs() });
        }
        return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_by_N", new Serializable[] { vus });
    }

    public long getInitialVUs() {
        return _initial_vus;
    }
    /**
     * Like the other setters here, clamps negative input to zero.
     */
    public void setInitialVUs(long vus) {
        _initial_vus = Math.max(0, vus);
    }
    public long getRampMilliseconds() {
        return _ramp_milliseconds;
    }
    public void setRampMilliseconds(long millis) {
        _ramp_milliseconds = Math.max(0, millis);
    }
    public long getHoldMilliseconds() {
        return _hold_milliseconds;
    }
    public void setHoldMilliseconds(long millis) {
        _hold_milliseconds = Math.max(0, millis);
    }
    public long getLoadtestMilliseconds() {
        return _loadtest_milliseconds;
    }
    public void setLoadtestMilliseconds(long loadtest_milliseconds) {
        _loadtest_milliseconds = Math.max(0, loadtest_milliseconds);
    }
    public long getRampVUs() {
        return _vus_per_ramp;
    }
    /**
     * Selects a fixed step: clearing the percentage makes getNextUserLevel add exactly this many
     * users per ramp.
     */
    public void setRampVUs(long vus_per_ramp) {
        _vus_per_ramp = Math.max(0, vus_per_ramp);
        _exponential_per_ramp = 0L;
    }
    public long getExponentialVUs() {
        return _exponential_per_ramp;
    }
    /**
     * Selects a percentage step and forces the fixed step to 1, so each ramp adds at least one
     * user even when the percentage rounds down: with 5 users at 10%, 5*110/100 is 5, and the
     * fixed step gives 6.
     */
    public void setExponentialVUs(long exponential_per_ramp) {
        _exponential_per_ramp = Math.max(0, exponential_per_ramp);
        _vus_per_ramp = 1L;
    }
    public long getMaximumVUs() {
        return _maximum_vus;
    }
    /**
     * Zero and the initial -1 both mean no explicit ceiling to getEffectiveMaximumUsers.
     */
    public void setMaximumVUs(long maximum_vus) {
        _maximum_vus = Math.max(0, maximum_vus);
    }

    /**
     * The steps are inner instances of a fresh copy, so setters called on this factory after the
     * plan starts don't change the running plan.
     */
    public ISteppedLiveTestPlan createTestPlan() {
        return new LegacyTestPlan(this).new InitialRamp();
    }
    private class InitialRamp extends LegacyTestPlanStep {

        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {

            if (checkFinished(bridge, listener)) {
                return null;
            }

            // The target is the initial count, capped by the ceiling and never below the users
            // already committed, so this step never lowers the load.
            long next_users = _initial_vus;
            next_users = Math.min(next_users, getEffectiveMaximumUsers());
            next_users = Math.max(next_users, bridge.getCommittedUsers());

            if (checkShouldFire()) {
                // Only on the first call: a target no higher than the current level leaves nothing
                // to ramp, so the step completes at once instead of waiting out the ramp time.
                if (next_users <= bridge.getCommittedUsers()) {
                    completion(bridge, listener);
                    return getNextStep(bridge, false);
                }
                bridge.adjustUsers(next_users, _ramp_milliseconds);
            }

            // Passing false makes getNextStep choose a Hold next when the hold time is positive.
            if (bridge.getStepDurationMillis() >= _ramp_milliseconds) {
                completion(bridge, listener);
                return getNextStep(bridge, false);
            }

            // Still ramping, so this step and its predicted successor are reported, and returning
            // null keeps this step current.
            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, false));
            return null;
        }

        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
            result.setDurationMillis(getRampMilliseconds());
            result.setName(TextFactory.getTranslatableText("LegacyTestPlan.start_with_n_users", new Serializable[] { _initial_vus }));
            return result;
        }
    }

    /**
     * Raises the load by one fixed or percentage step. The target is recomputed on every call but
     * sent to the bridge only on the first.
     */
    private class Ramp extends LegacyTestPlanStep {

        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {

            if (checkFinished(bridge, listener)) {
                return null;
            }

            long next_users = getNextUserLevel(bridge);
            
            if (checkShouldFire()) {
                bridge.adjustUsers(next_users, _ramp_milliseconds);
            }

            // With a zero ramp time the step completes on its first call, right after issuing the
            // adjustment.
            if (bridge.getStepDurationMillis() >= _ramp_milliseconds) {
                completion(bridge, listener);
                return getNextStep(bridge, false);
            }

            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, false));

            return null;
        }

        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
            result.setDurationMillis(getRampMilliseconds());
            // A percentage step takes precedence in the label because the fixed step is forced to
            // 1 in that mode.
            if (_exponential_per_ramp > 0) {
                result.setName(TextFactory.getTranslatableText("LegacyTestPlan.add_n_percent_users", new Serializable[] { _exponential_per_ramp }));
            }
            else {
                result.setName(TextFactory.getTranslatableText("LegacyTestPlan.add_n_users", new Serializable[] { _vus_per_ramp }));
            }
            return result;
        }
    }

    /**
     * Keeps the current load for the hold time, then passes true so the next step is a Ramp while
     * still below the ceiling.
     */
    private class Hold extends LegacyTestPlanStep {

        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {

            if (checkFinished(bridge, listener)) {
                return null;
            }

            if (bridge.getStepDurationMillis() >= _hold_milliseconds) {
                completion(bridge, listener);
                return getNextStep(bridge, true);
            }

            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, true));

            return null;
        }

        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
            result.setDurationMillis(getHoldMilliseconds());
            result.setName(TextFactory.getTranslatableText("LegacyTestPlan.hold", new Serializable[] { }));
            result.setIsPlateau(true);
            return result;
        }
    }

    /**
     * Reached once the ceiling is met or both ramp and hold times are zero. It runs in 30-second
     * slices, each ending in getNextStep, until checkFinished stops the test.
     */
    private class HoldUntilEndOfTest extends LegacyTestPlanStep {

        public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {

            if (checkFinished(bridge, listener)) {
                return null;
            }

            if (bridge.getStepDurationMillis() >= HOLD_EOT_DURATION) {
                completion(bridge, listener);
                return getNextStep(bridge, true);
            }

            listener.testPlanStepProgress(EventType.STEP_IN_PROGRESS, current(bridge));
            listener.testPlanStepProgress(EventType.STEP_UPCOMMING, upcomming(bridge, true));

            return null;
        }

        public HumanReadableTestPlanStep getHumanReadableForm() {
            HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
            result.setDurationMillis(HOLD_EOT_DURATION);
            result.setName(TextFactory.getTranslatableText("LegacyTestPlan.hold_until_end_of_test", new Serializable[] { }));
            result.setIsPlateau(true);
            return result;
        }
        static private final long HOLD_EOT_DURATION = 30000L;
    }

    /**
     * Decides from the committed user count alone. With the defaults at 15 users it returns a Hold
     * after a Ramp and a Ramp after a Hold, and at 25 users a HoldUntilEndOfTest. Below the
     * initial count it goes back to InitialRamp.
     */
    private ISteppedLiveTestPlan getNextStep(ISteppedTestPlanBridge bridge, boolean ramping_cycle) {
        if (bridge.getCommittedUsers() < getInitialVUs() && bridge.getCommittedUsers() < getEffectiveMaximumUsers()) {
            return new InitialRamp();
        }
        if (bridge.getCommittedUsers() < getEffectiveMaximumUsers() && (_ramp_milliseconds > 0 || _hold_milliseconds > 0)) {
            // A Ramp follows a Hold, even with a zero ramp time, and a Ramp always follows when
            // hold time is zero; otherwise the next step is a Hold.
            if (ramping_cycle || _hold_milliseconds <= 0) {
                return new Ramp();
            }
            else {
                return new Hold();
            }
        }
        return new HoldUntilEndOfTest();
    }

    /**
     * Takes the larger of the percentage and fixed growth, capped by the ceiling: 40 users at 10%
     * with a fixed step of 1 gives max(44, 41) = 44, or 42 under a ceiling of 42. Integer division
     * rounds the percentage growth down.
     */
    private long getNextUserLevel(ISteppedTestPlanBridge bridge) {
        long next_users = Math.max((bridge.getCommittedUsers() * (100 + _exponential_per_ramp))/100, bridge.getCommittedUsers() + _vus_per_ramp);
        next_users = Math.min(next_users, getEffectiveMaximumUsers());
        return next_users;
    }

    // N.B.  Very dependent on state.   Keeps state for the step it is in only.

    private abstract class LegacyTestPlanStep implements ISteppedLiveTestPlan {

        /**
         * Every step checks this first: once the time into the test reaches the test length, the
         * current step is reported as completed and the test is stopped.
         */
        protected boolean checkFinished(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            if (bridge.getTimeIntoTest() >= _loadtest_milliseconds) {
                completion(bridge, listener);
                bridge.stopTest();
                return true;
            }
            return false;
        }

        /**
         * Cuts the nominal duration to the test length minus the step start: a 60000 ms hold
         * starting at 870000 ms of a 900000 ms test is shown as 30000 ms.
         */
        protected HumanReadableTestPlanStep current(ISteppedTestPlanBridge bridge) {

            HumanReadableTestPlanStep current_step = (HumanReadableTestPlanStep) getHumanReadableForm();

            current_step.setStartTimeMillis(bridge.getStepStartTimeMillis());
            current_step.setDurationMillis(Math.min(current_step.getDurationMillis(), _loadtest_milliseconds-bridge.getStepStartTimeMillis()));
            current_step.setUserLevel(bridge.getCommittedUsers());

            return current_step;
        }

        /**
         * Predicts the successor from the current user count, building a step instance only for
         * its description; the successor starts where this step's nominal duration ends. A start
         * past the test length is replaced by a zero-length end-of-test entry with no users.
         */
        protected HumanReadableTestPlanStep upcomming(ISteppedTestPlanBridge bridge, boolean ramping_cycle) {

            HumanReadableTestPlanStep next_step = (HumanReadableTestPlanStep) getNextStep(bridge, ramping_cycle).getHumanReadableForm();

            next_step.setStartTimeMillis(bridge.getStepStartTimeMillis()+getHumanReadableForm().getDurationMillis());

            if (next_step.getStartTimeMillis() > _loadtest_milliseconds) {
                next_step.setDurationMillis(0L);
                next_step.setName(TextFactory.getTranslatableText("LegacyTestPlan.end_the_test", new Serializable[] { }));
                next_step.setUserLevel(0L);
                next_step.setIsPlateau(false);
            }

            return next_step;
        }

        /**
         * Reports the step as completed with the time it actually ran.
         */
        public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {
            completion(bridge, listener);
        }
            
        /**
         * Unlike current, this uses the elapsed step time rather than the nominal one, and it is
         * the only method here that sends STEP_COMPLETED.
         */
        protected HumanReadableTestPlanStep completion(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener) {

            HumanReadableTestPlanStep completed_step = (HumanReadableTestPlanStep) getHumanReadableForm();

            completed_step.setStartTimeMillis(bridge.getStepStartTimeMillis());
            completed_step.setDurationMillis(bridge.getStepDurationMillis());
            completed_step.setUserLevel(bridge.getCommittedUsers());

            listener.testPlanStepProgress(EventType.STEP_COMPLETED, completed_step);

            return completed_step;
        }
        
        // True only on the first call for this step.
        protected boolean checkShouldFire() {
            boolean should_fire = !_has_fired;
            _has_fired = true;
            return should_fire;
        }
        /**
         * Held per step instance; getNextStep always builds a new instance, so each step fires
         * exactly once.
         */
        private boolean _has_fired = false;
    }

    /**
     * Falls back to the fixed ramp step when no positive initial count is set.
     */
    public long getStartingUsersHint() {
        if (getInitialVUs() <= 0) {
            return getRampVUs();
        }
        return getInitialVUs();
    }

    /**
     * A positive maximum wins. With no step size the plan can't grow past the initial count, so
     * that count is the ceiling. Otherwise the ceiling is 2^30 - 1 = 1073741823.
     */
    public long getEffectiveMaximumUsers() {
        if (getMaximumVUs() > 0) {
            return getMaximumVUs();
        }
        else if (getRampVUs() <= 0 && getExponentialVUs() <= 0) {
            return getInitialVUs();
        }
        else {
            // Effectively unbounded.
            return (1L << 30) - 1;
        }

    }

    /**
     * Reports the configured test length, not the sum of the step durations.
     */
    public Duration getTotalDurationHint() {
        return Duration.millisecondsToDuration(_loadtest_milliseconds);
    }
    
    /**
     * Reads the whole file, changes one key and rewrites it; a failed write is only logged, so the
     * value is not kept.
     */
    public static void setValueFromKey(String key, long result) {
        Properties props = getProperties();
        props.setProperty(key, Long.toString(result));
        storeProperties(props);
    }

    /**
     * Each call reads the file anew. A stored value that isn't a decimal long makes Long.parseLong
     * throw NumberFormatException.
     */
    public static long getValueFromKey(String key, long default_value) {
        Properties props = getProperties();
        if (!props.containsKey(key)) {
            return default_value;
        }
        return Long.parseLong(props.getProperty(key));
    }
    
    /**
     * A missing file is expected and yields an empty set without logging; other read errors are
     * logged and also yield an empty set, so callers use their defaults.
     */
    private static Properties getProperties() {
        try {
            Properties props = new Properties();
            try (FileReader reader = new FileReader(LOAD_PROFILES_TXT)) {
                props.load(reader);
            }
            return props;
        }
        catch (FileNotFoundException e) {
            return new Properties();
        }
        catch (IOException e) {
            Debug.log.out("AbstractRampEditor: ", e);
            return new Properties();
        }
    }
    /**
     * Overwrites the file with the full property set passed in.
     */
    private static void storeProperties(Properties props) {
        try {
            try (FileWriter writer = new FileWriter(LOAD_PROFILES_TXT)) {
                props.store(writer, "");
            }
        }
        catch (IOException e) {
            Debug.log.out("AbstractRampEditor: ", e);
        }
    }
    /**
     * Resolved once, when the class is loaded, inside the preferences location.
     */
    private static final File LOAD_PROFILES_TXT = new File(SystemProperties.getPreferencesFileLocation(), "load_profiles.txt");

    /**
     * Durations are in milliseconds, and ramp timing is measured from each step's own start.
     */
    private long _initial_vus, _vus_per_ramp, _exponential_per_ramp, _ramp_milliseconds, _hold_milliseconds;
    /**
     * Compared with the bridge's time into the test to end the test.
     */
    private long _loadtest_milliseconds;

    /**
     * Starts below zero to mean no explicit ceiling, which setMaximumVUs can only express as zero.
     */
    private long _maximum_vus = -1L;
    
    private static final long serialVersionUID = -2056369819260015219L;
    /**
     * Keys in load_profiles.txt; createDefault reads five of them.
     */
    public static final String CONSTANT_USERS = "constant_users";
    public static final String RAMP_DURATION = "ramp_duration";
    public static final String HOLD_DURATION = "hold_duration";
    public static final String MAX_USERS = "max_users";
    public static final String USERS_PER_MINUTE = "users_per_minute";
    public static final String RAMP_USERS = "ramp_users";
    public static final String EXPONENTIAL_USERS = "exponential_users";
}
