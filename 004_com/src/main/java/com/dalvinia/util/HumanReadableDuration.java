/*
 * Splits a millisecond count into whole minutes, seconds and milliseconds. Minutes are not capped
 * at 60, and text comes from TextFactory keys.
 */
package com.dalvinia.util;

import com.aldelix.util.TextFactory;

public class HumanReadableDuration
{
	public final long minutes, seconds, milliseconds;

	public HumanReadableDuration(long minutes, long seconds, long milliseconds)
	{
		this.minutes = minutes;
		this.seconds = seconds;
		this.milliseconds = milliseconds;
	}

	public static HumanReadableDuration fromDuration(Duration d)
	{
		return fromMilliseconds(d.toMilliSeconds());
	}

	/**
	 * 125250 ms becomes 125 s and 250 ms, then 2 minutes and 5 s. Java division truncates toward
	 * zero, so for a negative input all three parts share its sign.
	 */
	public static HumanReadableDuration fromMilliseconds(long milliseconds)
	{
		long seconds = milliseconds / 1000;

		milliseconds -= seconds * 1000;

		long minutes = seconds / 60;

		seconds -= minutes * 60;

		return new HumanReadableDuration(minutes,seconds,milliseconds);
	}

	public long toMilliseconds()
	{
		long result = minutes;
		result *= 60;

		result += seconds;
		result *= 1000;

		result += milliseconds;

		return result;
	}

	public HumanReadableDuration roundToSeconds()
	{
		return HumanReadableDuration.fromMilliseconds(roundTo(this.toMilliseconds(),1000));
	}

	/**
	 * Rounds half up for non-negative values: 1499 gives 1000 and 1500 gives 2000.
	 */
	private static long roundTo(long time_in_milliseconds, long time_unit_in_milliseconds)
	{
		time_in_milliseconds += time_unit_in_milliseconds/2;
		return (time_in_milliseconds/time_unit_in_milliseconds)*time_unit_in_milliseconds;
	}

	@Override
	public String toString()
	{
		// Below 100 ms the raw milliseconds are shown. Otherwise the time is rounded to tenths, so
		// 61260 ms becomes 61300 and shows 1 minute and 1.3 seconds.
		if(this.toMilliseconds()<100)
		{
			return TextFactory.getText("HumanReadableMilliseconds.x_milliseconds",this.toMilliseconds());
		}
		else
		{
			StringBuilder result = new StringBuilder();

			HumanReadableDuration rounded = HumanReadableDuration.fromMilliseconds(roundTo(this.toMilliseconds(), 100));

			if(rounded.minutes != 0)
				result.append(TextFactory.getText("HumanReadableMilliseconds.x_minutes",rounded.minutes)).append(' ');

			result.append(TextFactory.getText("HumanReadableMilliseconds.x_tenth_of_seconds",rounded.seconds,rounded.milliseconds/100)).append(' ');

			return result.toString().trim();
		}
	}
}
