/*
 * Holds the fixed run length of a load test as a Duration. It takes its default from the playback
 * duration and unit code in SystemProperties and writes changes back there, so later
 * configurations start from the last chosen value. Unit codes 0 and 1 map to minutes and hours,
 * and the duration is clamped against the HOURS_9999 bound. startCompletionMonitorFor hands the
 * current duration to a DurationCompletionMonitor for the controller's test result.
 */
package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.DurationCompletionMonitor;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

import java.io.Serializable;

public class FixedDurationConfiguration
    implements TestDurationConfiguration , Serializable, Cloneable
{
    public FixedDurationConfiguration()
    {
        setDefaultRunConfiguration();
    }

    public FixedDurationConfiguration(Duration duration)
    {
        _duration = duration;
    }

    public void setDefaultRunConfiguration()
    {
        // Example: stored values 30 and 0 give a 30-minute duration; a unit code other than 0 or 1
        // leaves _duration as it was before this call.
        int playback_duration = SystemProperties.getInstance().getPlaybackDuration();
        int playback_units = SystemProperties.getInstance().getPlaybackDurationUnits();

        if (playback_units == DURATION_HOURS)
            _duration = new Duration(playback_duration, Duration.Unit.HOURS);

        else if (playback_units == DURATION_MINUTES)
            _duration = new Duration(playback_duration, Duration.Unit.MINUTES);

        // upper bound of the run duration
        _duration = Duration.min(_duration,Duration.HOURS_9999);
    }

    public Object clone() throws CloneNotSupportedException
    {
        super.clone();
        if (_duration == null) setDefaultRunConfiguration();
        // The copy gets a new Duration built from the value and units, so the clone does not share
        // this instance's Duration object.
        return new FixedDurationConfiguration(new Duration(_duration.value, _duration.units ));
    }

    /**
     * The answer will be exactly the value the user has specified for the fixed-duration test
     *
     * @param profile
     * @return the duration of the test
     */
    public Duration getEstimatedDuration(LoadProfile profile)
    {
        // set a default duration if none is configured and clamp to the upper bound
        if (_duration == null) setDefaultRunConfiguration();
        // Clamping here as well covers a duration set through setRunDuration or setRunUnits, which
        // do not apply the bound.
        _duration = Duration.min(_duration,Duration.HOURS_9999);
        return _duration;
    }

    public void setRunDuration(Duration duration)
    {
        _duration = duration;
        // Persisting the value and unit code makes the next default-constructed configuration
        // start from this duration; units other than minutes and hours store no unit code.
        SystemProperties.getInstance().setPlaybackDuration(duration.value);
        if (_duration.units == Duration.Unit.MINUTES)
            SystemProperties.getInstance().setPlaybackDurationUnits(DURATION_MINUTES);
        if (_duration.units == Duration.Unit.HOURS)
            SystemProperties.getInstance().setPlaybackDurationUnits(DURATION_HOURS);
    }

    public void setRunDuration(int new_value)
    {
        // Zero and negative values are ignored; otherwise the current units are kept, e.g. 45 with
        // minutes gives and persists 45 minutes.
        if (new_value <= 0) return;
        Duration duration = new Duration(new_value, _duration.units );
        setRunDuration(duration);
    }

    public void setRunUnits(int new_units)
    {
        // Only the unit changes and the number is not converted, e.g. 90 minutes becomes 90 hours;
        // unlike setRunDuration this does not write to SystemProperties, and codes other than 0
        // and 1 are ignored.
        if (new_units == DURATION_HOURS)
            _duration = new Duration(_duration.value, Duration.Unit.HOURS);
        else if (new_units == DURATION_MINUTES)
            _duration = new Duration(_duration.value, Duration.Unit.MINUTES);
    }

    public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller)
    {
        return new DurationCompletionMonitor(controller.getTestResult(), _duration);
    }

    /***************************************************************************
     * The following fields are serialized and saved as part of the profile:
     **************************************************************************/
    private Duration _duration;

    /***************************************************************************
     * The following items are associated with serialization for persistence:
     **************************************************************************/
    public static final long serialVersionUID = 2889277184251944549L;
    public static final int DURATION_MINUTES = 0;
    public static final int DURATION_HOURS = 1;
}
