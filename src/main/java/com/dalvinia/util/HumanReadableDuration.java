/*
 * Splits a millisecond count into whole minutes, leftover seconds and leftover milliseconds. It
 * can convert back to milliseconds, and it formats the value as localized text through TextFactory
 * keys.
 */
package com.dalvinia.util;

import com.aldelix.util.TextFactory;

/**
 * Provides a method for representing a time duration in a human-readable manner.
 * @see Duration
 */
public class HumanReadableDuration
{
	public final long minutes;
	public final long seconds;
	public final long milliseconds;
	
	public HumanReadableDuration(final long minutes, final long seconds, final long milliseconds)
	{
		this.minutes = minutes;
		this.seconds = seconds;
		this.milliseconds = milliseconds;
	}
	
	public static HumanReadableDuration fromDuration(final Duration d)
	{
		return fromMilliseconds(d.toMilliSeconds());
	}
	
	/**
	 * Example: 125450 ms gives 125 s and 450 ms, then 2 min and 5 s. Integer division truncates
	 * toward zero, so -1500 gives -1 s and -500 ms.
	 */
	public static HumanReadableDuration fromMilliseconds(long milliseconds)
	{
        long seconds = milliseconds / 1000;
        milliseconds -= seconds * 1000;

        long minutes = seconds / 60;
        seconds -= minutes * 60;
		return new HumanReadableDuration(minutes, seconds, milliseconds);
	}
	
	public long toMilliseconds()
	{
		long result = this.minutes;
		result *= 60;
		result += this.seconds;
		result *= 1000;
		result += this.milliseconds;
		return result;
	}
	
	public HumanReadableDuration roundToSeconds()
	{
		return fromMilliseconds(roundTo(toMilliseconds(), 1000));
	}
	
	/**
	 * Rounds half up to a multiple of the unit: 1500 with a unit of 1000 becomes 2000, and 1499
	 * becomes 1000.
	 */
	private static long roundTo(long time_in_milliseconds, final long time_unit_in_milliseconds)
	{
		time_in_milliseconds += time_unit_in_milliseconds / 2;
		return time_in_milliseconds / time_unit_in_milliseconds * time_unit_in_milliseconds;
	}
	
	@Override
	public String toString()
	{
        // Durations under 100 ms are shown as raw milliseconds, since tenths of a second would
        // read as zero.
        if (toMilliseconds() < 100)
        {
            return TextFactory.getText("HumanReadableMilliseconds.x_milliseconds",
					toMilliseconds());
        }
        else
        {
            final StringBuilder result = new StringBuilder();

            // Rounds to tenths before splitting, e.g. 61260 ms becomes 61300, shown as 1 minute
            // and 1.3 seconds. The minutes part is omitted when zero, and trim removes the
            // trailing space.
            final HumanReadableDuration rounded = fromMilliseconds(roundTo(toMilliseconds(), 100));
            if (rounded.minutes != 0)
            {
                result.append(TextFactory.getText("HumanReadableMilliseconds.x_minutes",
						rounded.minutes) + ' ');
            }

			result.append(TextFactory.getText("HumanReadableMilliseconds.x_tenth_of_seconds",
					rounded.seconds, rounded.milliseconds / 100) + ' ');

            return result.toString().trim();
        }
	}
}
