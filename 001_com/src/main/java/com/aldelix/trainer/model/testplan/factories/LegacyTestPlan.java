/*
 * Holds the settings of a stepped load-test plan and turns them into a chain of live step objects.
 * The settings are an initial user count, a fixed or percentage ramp step, ramp and hold times, a
 * user maximum and a total test length. createTestPlan copies the settings and returns an
 * InitialRamp. The driver passes each step a bridge, and the step returns null while it continues
 * (or once the test has stopped), or returns the next step object that getNextStep chooses. Static
 * helpers read and write default values in a properties file under the preferences location.
 */
package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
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

public class LegacyTestPlan implements ISteppedTestPlanFactory, Cloneable, Serializable
{
	@Override
	public Object clone()
	{
		// Uses the copy constructor, so the clone gets the same seven setting fields as this plan.
		return new LegacyTestPlan(this);
	}

	public LegacyTestPlan()
	{
	}

	/**
	 * Copies only the plan settings; per-step state such as _has_fired lives in the inner step
	 * objects and starts fresh in each one.
	 */
	public LegacyTestPlan(LegacyTestPlan orig)
	{
		_hold_milliseconds = orig._hold_milliseconds;
		_initial_vus = orig._initial_vus;
		_maximum_vus = orig._maximum_vus;
		_ramp_milliseconds = orig._ramp_milliseconds;
		_loadtest_milliseconds = orig._loadtest_milliseconds;
		_vus_per_ramp = orig._vus_per_ramp;
		_exponential_per_ramp = orig._exponential_per_ramp;
	}

	/**
	 * Each value falls back when the properties file or key is missing, giving 5 initial users, 60
	 * s ramp, 60 s hold, 5 users per ramp and a maximum of 25. The total length is always 15
	 * minutes (900000 ms) and is not read from the file, and the percentage step stays 0.
	 */
	public static LegacyTestPlan createDefault()
	{
		LegacyTestPlan result = new LegacyTestPlan();
		result._initial_vus = getValueFromKey(CONSTANT_USERS, 5);
		result._ramp_milliseconds = getValueFromKey(RAMP_DURATION, 60 * 1000);
		result._hold_milliseconds = getValueFromKey(HOLD_DURATION, 60 * 1000);
		result._vus_per_ramp = getValueFromKey(RAMP_USERS, 5);
		result._maximum_vus = getValueFromKey(MAX_USERS, 25);
		result._loadtest_milliseconds = 15 * 60 * 1000;
		return result;
	}

	@Override
	public String toString()
	{
		return toTranslatableText().toString();
	}

	/**
	 * With ramp 5, percentage 0 and max 25 this gives Ramp_by_N_to_K with "5" and 25. After
	 * setExponentialVUs(10) the fixed step is 1, so the larger value "10" is used and "%" is
	 * appended.
	 */
	public TranslatableText toTranslatableText()
	{
		if (getRampVUs() == 0 && getExponentialVUs() == 0)
		{
			return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_to_K", getInitialVUs());
		}
		String vus = Long.toString(Math.max(getRampVUs(), getExponentialVUs()));
		if (getExponentialVUs() > 0)
		{
			vus += "%";
		}
		if (getMaximumVUs() > 0)
		{
			return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_by_N_to_K", vus, getMaximumVUs());
		}
		else
		{
			return TextFactory.getTranslatableText("LegacyTestPlan.Ramp_by_N", vus);
		}
	}

	public long getInitialVUs()
	{
		return _initial_vus;
	}

	/**
	 * Every setter clamps negative input to 0.
	 */
	public void setInitialVUs(long vus)
	{
		_initial_vus = Math.max(0, vus);
	}

	public long getRampMilliseconds()
	{
		return _ramp_milliseconds;
	}

	public void setRampMilliseconds(long millis)
	{
		_ramp_milliseconds = Math.max(0, millis);
	}

	public long getHoldMilliseconds()
	{
		return _hold_milliseconds;
	}

	public void setHoldMilliseconds(long millis)
	{
		_hold_milliseconds = Math.max(0, millis);
	}

	public long getLoadtestMilliseconds()
	{
		return _loadtest_milliseconds;
	}

	public void setLoadtestMilliseconds(long loadtest_milliseconds)
	{
		_loadtest_milliseconds = Math.max(0, loadtest_milliseconds);
	}

	public long getRampVUs()
	{
		return _vus_per_ramp;
	}

	/**
	 * Choosing a fixed step switches percentage growth off.
	 */
	public void setRampVUs(long vus_per_ramp)
	{
		_vus_per_ramp = Math.max(0, vus_per_ramp);
		_exponential_per_ramp = 0;
	}

	public long getExponentialVUs()
	{
		return _exponential_per_ramp;
	}

	/**
	 * Choosing a percentage step forces the fixed step to 1, so each ramp still adds at least one
	 * user. For example, 5 users at 10% gives 5*110/100 = 5 by integer division, but 5+1 = 6 wins
	 * in getNextUserLevel.
	 */
	public void setExponentialVUs(long exponential_per_ramp)
	{
		_exponential_per_ramp = Math.max(0, exponential_per_ramp);
		_vus_per_ramp = 1;
	}

	public long getMaximumVUs()
	{
		return _maximum_vus;
	}

	public void setMaximumVUs(long maximum_vus)
	{
		_maximum_vus = Math.max(0, maximum_vus);
	}

	@Override
	public ISteppedLiveTestPlan createTestPlan()
	{
	    // The steps are inner objects of the copy, so setters called on this factory later do not
	    // change a plan that is already running.
	    return (new LegacyTestPlan(this)).new InitialRamp();
	}

	/**
	 * The first branch repeats InitialRamp while committed users are below both the initial count
	 * and the effective maximum. Below the maximum, with a nonzero ramp or hold time, steps
	 * alternate: after a Ramp (ramping_cycle false) a Hold follows unless the hold time is 0, and
	 * after a Hold (true) a Ramp follows. If both times are 0, or the maximum is reached, the plan
	 * holds until the end.
	 */
	private ISteppedLiveTestPlan getNextStep(ISteppedTestPlanBridge bridge, boolean ramping_cycle)
	{
		if(bridge.getCommittedUsers() < getInitialVUs()
		    && bridge.getCommittedUsers() < getEffectiveMaximumUsers())
		{
		    return new InitialRamp();
		}
		if(bridge.getCommittedUsers() < getEffectiveMaximumUsers()
			&& (_ramp_milliseconds > 0 || _hold_milliseconds > 0))
        {
        	if(ramping_cycle || _hold_milliseconds <= 0)
        	{
        		return new Ramp();
        	}
        	else
        	{
        		return new Hold();
        	}
        }
		else
		{
			return new HoldUntilEndOfTest();
		}
	}

	// Grow by the larger of the percentage step and the fixed step, capped at the maximum.
	private long getNextUserLevel(ISteppedTestPlanBridge bridge)
	{
		// Integer arithmetic truncates. For example, 20 committed users, 10% and a fixed step of 1
		// gives max(22, 21) = 22, which the next line then caps at the effective maximum.
		long next_users = Math.max(
			(bridge.getCommittedUsers()
				 * (100 + _exponential_per_ramp) / 100),
		        bridge.getCommittedUsers()
		        	+ _vus_per_ramp);

	    next_users = Math.min(next_users, getEffectiveMaximumUsers());
	    return next_users;
	}

    /**
     * -1 means "no maximum" to getEffectiveMaximumUsers, which only honours values above 0. The
     * setter stores at least 0, which is treated the same way.
     */
    private long _maximum_vus = -1;

    private static final long serialVersionUID = -2056369819260015219L;

    private long _hold_milliseconds, _initial_vus,
        _ramp_milliseconds, _loadtest_milliseconds, _vus_per_ramp, _exponential_per_ramp;

    /**
     * Shared helpers for the steps; being a non-static inner class, each step reads the enclosing
     * plan's fields.
     */
    private abstract class LegacyTestPlanStep implements ISteppedLiveTestPlan
    {
    	/**
    	 * Once time into the test reaches the total length, the current step is reported complete
    	 * and the test is stopped. Callers then return null instead of a next step.
    	 */
    	protected boolean checkFinished(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
    	{
    		if(bridge.getTimeIntoTest() >= _loadtest_milliseconds)
    		{
				completion(bridge, listener);
		    	bridge.stopTest();
		    	return true;
    		}
    		return false;
    	}

        protected HumanReadableTestPlanStep current(ISteppedTestPlanBridge bridge)
        {
			HumanReadableTestPlanStep current_step = (HumanReadableTestPlanStep)getHumanReadableForm();
			current_step.setStartTimeMillis(bridge.getStepStartTimeMillis());
			// The test plan may end before the end of the current step, so account for that here.
    		current_step.setDurationMillis(Math.min(current_step.getDurationMillis(),
    		    _loadtest_milliseconds - bridge.getStepStartTimeMillis()));
			// Reports the bridge's committed user count, not the step's target.
			current_step.setUserLevel(bridge.getCommittedUsers());
			return current_step;
        }

		/**
		 * The preview calls getNextStep against the user count as it is now, so during a ramp it
		 * may name a different step than the one chosen when this step ends. Its start is this
		 * step's start plus this step's nominal duration.
		 */
		protected HumanReadableTestPlanStep upcomming(ISteppedTestPlanBridge bridge, boolean ramping_cycle)
        {
			HumanReadableTestPlanStep next_step = (HumanReadableTestPlanStep)getNextStep(bridge, ramping_cycle).getHumanReadableForm();
			next_step.setStartTimeMillis(bridge.getStepStartTimeMillis() + getHumanReadableForm().getDurationMillis());
			if(next_step.getStartTimeMillis() > _loadtest_milliseconds)
			{
				// A next step that would start after the test ends is shown as the end of the test.
				next_step.setDurationMillis(0);
				next_step.setName(TextFactory.getTranslatableText("LegacyTestPlan.end_the_test"));
				next_step.setUserLevel(0);
				next_step.setIsPlateau(false);
			}
			return next_step;
        }

		public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
		{
			completion(bridge, listener);
		}

		/**
		 * Reports the step's real elapsed time from the bridge, not the nominal duration from
		 * getHumanReadableForm.
		 */
		protected HumanReadableTestPlanStep completion(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
		{
			HumanReadableTestPlanStep completed_step = (HumanReadableTestPlanStep)getHumanReadableForm();
    		completed_step.setStartTimeMillis(bridge.getStepStartTimeMillis());
			completed_step.setDurationMillis(bridge.getStepDurationMillis());
			completed_step.setUserLevel(bridge.getCommittedUsers());
			listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_COMPLETED, completed_step);
			return completed_step;
		}

		/**
		 * Returns true only on the first call for each step object. Because every transition
		 * creates a new step, each step applies its user change once.
		 */
		protected boolean checkShouldFire()
	    {
	    	boolean should_fire = !_has_fired;
	    	_has_fired = true;
	    	return should_fire;
	    }

	    private boolean _has_fired = false;
    }

	private class InitialRamp extends LegacyTestPlanStep
    {
    	public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
    		if(checkFinished(bridge, listener))
    		{
    			return null;
    		}

    		// The target is the initial count, capped at the effective maximum and never below the
    		// users already committed, so this step never lowers the load. For example, 5 initial,
    		// max 3 and 0 committed gives 3.
    		long next_users = _initial_vus;
    	    next_users = Math.min(next_users, getEffectiveMaximumUsers());
    	    next_users = Math.max(next_users, bridge.getCommittedUsers());

    	    boolean should_fire = checkShouldFire();

            if(should_fire)
    		{
    			// Nothing to add, so move straight on to the next step.
    			if(next_users <= bridge.getCommittedUsers())
    			{
    				completion(bridge, listener);
    				return getNextStep(bridge, false);
    			}
    			// Asks the bridge for the new level, passing the ramp time along with it.
    			bridge.adjustUsers(next_users, _ramp_milliseconds);
    		}
    		// With a ramp time of 0 the step ends on its first call.
    		if(bridge.getStepDurationMillis() >= _ramp_milliseconds)
    		{
    	        completion(bridge, listener);
    			return getNextStep(bridge, false);
    		}

    		// Each call that neither ends nor finishes the step sends the current state and a
    		// preview of the next step.
    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, current(bridge));
    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, upcomming(bridge, false));

    		return null;
        }

		public HumanReadableTestPlanStep getHumanReadableForm()
		{
			HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
			result.setDurationMillis(getRampMilliseconds());
			result.setName(TextFactory.getTranslatableText("LegacyTestPlan.start_with_n_users",
				new Long(_initial_vus)));
			return result;
		}
    }

    private class Ramp extends LegacyTestPlanStep
    {
    	public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
    		if(checkFinished(bridge, listener))
    		{
    			return null;
    		}

    	    // The target is recomputed on every call, but only the first call's value is applied.
    	    long next_users = getNextUserLevel(bridge);

    	    if(checkShouldFire())
    	    {
    			bridge.adjustUsers(next_users, _ramp_milliseconds);
    		}
    		if(bridge.getStepDurationMillis() >= _ramp_milliseconds)
    		{
    	        completion(bridge, listener);
    			return getNextStep(bridge, false);
    		}

    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, current(bridge));
    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, upcomming(bridge, false));

    		return null;
        }

		public HumanReadableTestPlanStep getHumanReadableForm()
		{
			HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
			result.setDurationMillis(getRampMilliseconds());
			if(_exponential_per_ramp > 0)
			{
			    result.setName(TextFactory.getTranslatableText("LegacyTestPlan.add_n_percent_users",
					new Long(_exponential_per_ramp)));
			}
			else
			{
			    result.setName(TextFactory.getTranslatableText("LegacyTestPlan.add_n_users",
					new Long(_vus_per_ramp)));
			}
			return result;
		}
    }

    private class Hold extends LegacyTestPlanStep
    {
    	public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
    		if(checkFinished(bridge, listener))
    		{
    			return null;
    		}

    		// A hold changes no users. When it ends, ramping_cycle is true, so getNextStep picks a
    		// Ramp if growth is still possible.
    		if(bridge.getStepDurationMillis() >= _hold_milliseconds)
    		{
    	        completion(bridge, listener);
    			return getNextStep(bridge, true);
    		}

    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, current(bridge));
    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, upcomming(bridge, true));

    		return null;
        }

		public HumanReadableTestPlanStep getHumanReadableForm()
		{
			HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
			result.setDurationMillis(getHoldMilliseconds());
			result.setName(TextFactory.getTranslatableText("LegacyTestPlan.hold"));
			result.setIsPlateau(true);
			return result;
		}
    }

    private class HoldUntilEndOfTest extends LegacyTestPlanStep
    {
    	/**
    	 * Every 30 s of step time this step completes and getNextStep is asked again, so the plan
    	 * can go back to ramping if committed users fall below the maximum and a ramp or hold time
    	 * is set.
    	 */
    	private static final long HOLD_EOT_DURATION = 30 * 1000;

    	public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
        {
    		if(checkFinished(bridge, listener))
    		{
    			return null;
    		}

    		if(bridge.getStepDurationMillis() >= HOLD_EOT_DURATION)
    		{
    	        completion(bridge, listener);
    			return getNextStep(bridge, true);
    		}

    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_IN_PROGRESS, current(bridge));
    		listener.testPlanStepProgress(ILiveTestPlanListener.EventType.STEP_UPCOMMING, upcomming(bridge, true));

    		return null;
        }

		public HumanReadableTestPlanStep getHumanReadableForm()
		{
			HumanReadableTestPlanStep result = new HumanReadableTestPlanStep();
			result.setDurationMillis(HOLD_EOT_DURATION);
			result.setName(TextFactory.getTranslatableText("LegacyTestPlan.hold_until_end_of_test"));
			result.setIsPlateau(true);
			return result;
		}
    }

    /**
     * Falls back to the ramp step size when no initial users are set.
     */
    public long getStartingUsersHint()
    {
    	if(getInitialVUs() <= 0)
    	{
    		return getRampVUs();
    	}
    	else
    	{
    		return getInitialVUs();
    	}
    }

	/**
	 * For example, max 0 with ramp 5 gives the large ceiling below, while max 0, ramp 0 and
	 * percentage 0 gives the initial count.
	 */
	public long getEffectiveMaximumUsers()
    {
		if(getMaximumVUs() > 0)
		{
		    return getMaximumVUs();
		}
		else if(getRampVUs() > 0 || getExponentialVUs() > 0)
		{
			// No maximum set while ramping: effectively unlimited.
			return 1073741823L;
		}
		else
		{
		    // With no maximum and no growth, the initial count is the ceiling, so the plan only
		    // ever reaches and holds it.
		    return getInitialVUs();
		}
    }

    public Duration getTotalDurationHint()
    {
        return Duration.millisecondsToDuration(_loadtest_milliseconds);
    }

    /**
     * These constants are the keys used in load_profiles.txt.
     */
    public static final String CONSTANT_USERS = "constant_users";

    public static final String RAMP_DURATION = "ramp_duration";
    public static final String HOLD_DURATION = "hold_duration";

    public static final String MAX_USERS = "max_users";

    public static final String USERS_PER_MINUTE = "users_per_minute";

    public static final String RAMP_USERS = "ramp_users";
    public static final String EXPONENTIAL_USERS = "exponential_users";

    /**
     * Re-reads the whole file, sets one key and writes every key back.
     */
    public static void setValueFromKey(String key, long result)
    {
    	Properties props = getProperties();
    	props.setProperty(key, Long.toString(result));
    	storeProperties(props);
    }

    /**
     * A missing key gives the default; a value that is not a whole number makes Long.parseLong
     * throw NumberFormatException.
     */
    public static long getValueFromKey(String key, long default_value)
	{
		Properties props = getProperties();
		if(!props.containsKey(key))
		{
			return default_value;
		}
		else
		{
			return Long.parseLong(props.getProperty(key));
		}
	}

	/**
	 * A missing file yields empty properties so every default applies; other read errors are
	 * logged and also yield empty properties.
	 */
	private static Properties getProperties()
    {
    	try
		{
			Properties props = new Properties();
		    try (FileReader reader = new FileReader(LOAD_PROFILES_TXT))
		    {
		        props.load(reader);
		    }
		    return props;
		}
        catch(FileNotFoundException e)
        {
            return new Properties();
        }
        catch(IOException e)
        {
			Debug.log.out("AbstractRampEditor: ", e);
			return new Properties();
		}
    }

    /**
     * Overwrites the whole file; a write failure is only logged, so the caller is not told.
     */
    private static void storeProperties(Properties props)
    {
    	try {
			try (FileWriter writer = new FileWriter(LOAD_PROFILES_TXT))
			{
				props.store(writer, "");
			}
		}
		catch (IOException e)
		{
			Debug.log.out("AbstractRampEditor: ", e);
		}
    }

	/**
	 * Lives in the preferences directory given by SystemProperties and is shared by all instances.
	 */
	private static final File LOAD_PROFILES_TXT =
		new File(SystemProperties.getPreferencesFileLocation(), "load_profiles.txt");
}
