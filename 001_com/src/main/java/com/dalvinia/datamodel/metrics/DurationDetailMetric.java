/*
 * Holds one timestamp and one duration for each recorded occurrence in two parallel arrays, and
 * reports their count, the values at an index and the largest duration. The constructor's length
 * check keeps any index valid for one array valid for the other.
 */
package com.dalvinia.datamodel.metrics;

import java.io.Serializable;

/**
 * Detailed metric that records a time and duration metric for each occurrence or the information being detailed.
 */
public class DurationDetailMetric implements Serializable
{

	//---------------------------------------------------------------------------
	public DurationDetailMetric(int[] time, int[] duration)
	{
		if (time.length != duration.length) throw new IllegalArgumentException(
			"The time and duration arrays must have equal lengths.");
		// Both arrays are kept by reference, not copied. The fields are public, so callers can
		// still change them afterwards.
		_time = time;
		_duration = duration;
	}

	//---------------------------------------------------------------------------
	public int getNumberDetails()
	{
		return _time.length;
	}

	//---------------------------------------------------------------------------
	public int getTimestamp(int index)
	{
		return _time[index];
	}

	//---------------------------------------------------------------------------
	public int getDuration(int index)
	{
		return _duration[index];
	}

	//---------------------------------------------------------------------------
	public int getMaximumDuration()
	{
		// Starting at 0 makes an empty array, or one with only negative durations, give 0.
		// Durations [3, 9, 4] give 9.
		int max = 0;
		for (int duration : _duration)
			if (duration > max) max = duration;
		return max;
	}

	//---------------------------------------------------------------------------
	public int[] _time;
	public int[] _duration;

	//---------------------------------------------------------------------------
	static final long serialVersionUID = 4647613154045804978L;
}
