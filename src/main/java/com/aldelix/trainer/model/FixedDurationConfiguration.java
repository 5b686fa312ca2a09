package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.SteppedTestPlanCompletionMonitor;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

import java.io.Serializable;

/** Configuration for a load test defined by a fixed duration, e.g. running a load test for 60 minutes.
 * <p>
 * <b>Not thread safe.</b>
 */
public class FixedDurationConfiguration implements TestDurationConfiguration, Serializable, Cloneable {
	
	/** The duration of this load test. */
	private Duration _duration;
	
	/** Constant for the duration unit type being minutes. */
    public static final int DURATION_MINUTES = 0;
	
	/** Constant for the duration unit type being hours. */
    public static final int DURATION_HOURS = 1;
    
	/** Version ID for serialization. */
	public static final long serialVersionUID = 2889277184251944549L;
    
    //Constructors// -------------------------
    
	/** Creates a configuration for a load test defined by a fixed duration of the default run
	 * configuration */
	public FixedDurationConfiguration() {
		setDefaultRunConfiguration();
	}
	
	/**
	 * Creates a new configuration for a load test defined by a fixed duration.
	 * @param runDuration	The length of the test.
	 */
	public FixedDurationConfiguration(Duration runDuration) {
		 _duration = runDuration;
	}
	
	//Public Methods// -----------------------
	
	/**
	 * Sets the duration to run the load test from the playback duration and its units
	 * (DURATION_MINUTES or DURATION_HOURS) in the system properties.
	 */
	public void setDefaultRunConfiguration() {
		int runDuration = SystemProperties.getInstance().getPlaybackDuration();
		int units = SystemProperties.getInstance().getPlaybackDurationUnits();
		// For any other unit value the current duration is kept, then capped.
		if (units == DURATION_HOURS) {
			_duration = new Duration(runDuration, Duration.Unit.HOURS);
		} else if (units == DURATION_MINUTES) {
			_duration = new Duration(runDuration, Duration.Unit.MINUTES);
		}
		//Cap the duration at 9999 hours
		_duration = Duration.min(_duration, Duration.HOURS_9999);
	}
	
	/**
	 * Returns a copy of this run configuration.
	 */
	@Override
	public Object clone() {

		if (_duration == null) {
			// Filling in the default here changes this object as well as the copy.
			setDefaultRunConfiguration();
		}
		// A new Duration is built so the copy does not share this object's duration.
		return new FixedDurationConfiguration(
				new Duration(_duration.value, _duration.units));
	}

	/**
	 * Gets the estimated duration of the load test this configuration is holding.
	 */
	@Override
	public Duration getEstimatedDuration(@SuppressWarnings("unused") LoadProfile profile) {
		
		if (_duration == null) setDefaultRunConfiguration();
		
		//Cap the duration at 9999 hours
		_duration = Duration.min(_duration, Duration.HOURS_9999);
		return _duration;
	}
	
	@Override
	public Duration getMaximumDurationForUnattendedTests(LoadProfile profile) {
		Duration result = getEstimatedDuration(profile);
		
		//25% of the time it takes to run the test
		long model1 = (result.toMilliSeconds() * 1L) / 4L;
		
		//2.5x the longest single testcase in the load profile
		long model2 = (profile.getDurationOfLongestTestcase() * 5L) / 2L;
		
		//Take the max and return
		return Duration.millisecondsToDuration(result.toMilliSeconds() +
				Math.max(model1, model2)); }

	/** Sets the duration this object holds to the given duration and saves it as the default. */
	public void setRunDuration(Duration runDuration) {
		_duration = runDuration;
		// Only minute and hour units are saved; any other unit leaves the saved units unchanged.
		SystemProperties.getInstance().setPlaybackDuration(_duration.value);
		if (_duration.units == Duration.Unit.MINUTES) {
			SystemProperties.getInstance().setPlaybackDurationUnits(DURATION_MINUTES);}
		if (_duration.units == Duration.Unit.HOURS) {
			SystemProperties.getInstance().setPlaybackDurationUnits(DURATION_HOURS);}
	}
	
	/** Sets the duration of {@link #_duration} to the given value while retaining {@link #_duration}'s units. 
	 * <p>
	 * Repeated calls to this will create new {@link #_duration} objects every time.
	 * @param duration The new duration to set. Not used if this is not positive.
	 */
	public void setRunDuration(int duration) {
		if (duration <= 0) return;
		
		// Requires _duration to be non-null, since its units are reused.
		setRunDuration(new Duration(duration, _duration.units)); }
	
	/**
	 * Sets the units for this runlength.  The valid range is 0-1 inclusive, and if
	 * the parameter is out of that range, the method returns with no change.
	 * @param unitIndex The unit index for this runlength.
	 */
	public void setRunUnits(int unitIndex) {
	
		// Only the unit changes, with no conversion; 90 minutes becomes 90 hours.
		if (unitIndex == DURATION_HOURS) {
			_duration = new Duration(_duration.value, Duration.Unit.HOURS);
		} else if (unitIndex == DURATION_MINUTES) {
			_duration = new Duration(_duration.value, Duration.Unit.MINUTES);
		} else {
			return;
		}
	}
	
	/** Starts a stepped test plan completion monitor for the controller's test result. */
	@Override
	public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller) {
		return new SteppedTestPlanCompletionMonitor(controller.getTestResult());
	}
	
}
