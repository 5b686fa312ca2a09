package com.dalvinia.util;

import java.util.concurrent.TimeUnit;

/**
 * Clocks for measuring the time of day or elapsed time.
 *
 * <ul> <li><b>date/time</b> {@link System#currentTimeMillis()}: the time of day; it is not guaranteed to be
 * monotonically increasing and may jump when the system clock is changed.</li> <li><b>elapsed</b>
 * {@link System#nanoTime()}: high-resolution elapsed time, monotonically increasing but unrelated to the time of
 * day.</li> </ul>
 */
public enum Clock
{
	/**
	 * Current (clock) time of day.
	 */
	CURRENT_TIME(TimeUnit.MILLISECONDS)
	{
		@Override
		public long getTime()
		{
			return System.currentTimeMillis();
		}
	},
	
	/**
	 * High-resolution elapsed time.
	 */
	PROCESSOR_TIME(TimeUnit.NANOSECONDS)
	{
		@Override
		public long getTime()
		{
			return System.nanoTime();
		}
	};
	
	private Clock(final TimeUnit unit)
	{
		units = unit;
	}
	
	public abstract long getTime();
	
	/**
	 * Maps a timestamp to another clock: measures how long ago it was on this clock and subtracts
	 * that from the other clock's now. For example, CURRENT_TIME 1500 ms ago becomes nanoTime()
	 * minus 1500000000. Converting to a coarser unit truncates.
	 */
	public long convertTo(final long time, final Clock clock)
	{
		if (clock == this)
		{
			return time;
		}
		final long elapsed = getTime() - time;
		return clock.getTime() - clock.units.convert(elapsed, this.units);
	}
	
	public static Clock getDefaultClock()
	{
		return CURRENT_TIME;
	}
	
	public final TimeUnit units;
}
