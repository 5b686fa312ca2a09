package com.aldelix.util;

/**
 * A value taken at a point in time, as kept in a {@link TimeSeries}.
 */
public interface Timed
{
	/** The time of the value, in milliseconds. */
	long getTime();

	void setTime(long time);
}
