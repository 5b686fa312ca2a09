package com.aldelix.trainer.model;

import com.aldelix.util.TimeSeries;
import com.aldelix.util.Timeable;
import com.aldelix.util.TimedNumber;

public class UserCurveGenerator extends Timeable
{
	private long _iStartUsers = 0;
	private long _iIncUsers = 0;

	/**
	 * The user count starts at iStartUsers and grows by iIncUsers
	 * every interval.
	 */
	public UserCurveGenerator(
			int iStartUsers,
			int iIncUsers,
			long duration)
	{
		super();
		_iStartUsers = iStartUsers;
		_iIncUsers = iIncUsers;

		setInterval(duration);
	}

	public TimeSeries getTimeSeries()
	{
		long start_ms = getStartTime();
		long end_ms = start_ms + getExpectedDuration();
		long duration_ms = getInterval();
		
		// Begin with the start value to display for the start time chart point
		long users = _iStartUsers;
		
		TimeSeries curve = new TimeSeries();
		curve.setInterval(getInterval());
		curve.setExpectedDuration(getExpectedDuration());
		
		for (long millis = start_ms; millis < end_ms; millis += duration_ms)
		{			
			curve.add(new TimedNumber(millis, new Long(users)));
			
			// Update the user count for the *next* time the method walks through
			// the loop, so we get an "inverted L" when the user count is stable
			// between intervals.
			users += _iIncUsers;
		}
		return curve;
	}

	@Override
	public void setInterval(
			long duration)
	{
		if (duration <= 0)
		{
			throw new IllegalArgumentException("Interval must be > 0");
		}
		super.setInterval(duration);
	}
}
