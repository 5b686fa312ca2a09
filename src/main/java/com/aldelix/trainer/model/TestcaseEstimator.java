package com.aldelix.trainer.model;

import com.dalvinia.util.Duration;

/**
 * Estimates, minute by minute, when the users of one profile entry have played its testcase the
 * allowed number of times, for a run-to-completion load test.
 */
public class TestcaseEstimator
{
	/**
	 * @param duration the estimated duration of one play of the testcase, in milliseconds
	 * @param max_repeats the number of plays after which the entry is complete
	 */
	public TestcaseEstimator(long duration, int max_repeats)
	{
		_duration = duration;
		_max_repeats = max_repeats;
	}

	/**
	 * Adds new_users users, then lets one minute pass in which every user plays the testcase as
	 * often as its duration allows.
	 */
	public void incrementTime(int new_users)
	{
		_users += new_users;
		_minutes++;
		if (_duration <= 0)
			_completed = _max_repeats;
		else
			_completed += _users * (double)MINUTE_MS / _duration;
	}

	/**
	 * @return true once the plays done reach the allowed number.
	 */
	public boolean isTestcasesCompleted()
	{
		return _completed >= _max_repeats;
	}

	/**
	 * @return the number of users added so far.
	 */
	public int getUsers()
	{
		return _users;
	}

	/**
	 * Sets the minutes passed; Integer.MAX_VALUE marks an entry that never completes.
	 */
	public void setMinutes(int minutes)
	{
		_minutes = minutes;
	}

	/**
	 * @return the time passed so far.
	 */
	public Duration getDuration()
	{
		return new Duration(_minutes, Duration.Unit.MINUTES);
	}

	private static final long MINUTE_MS = 60000L;

	private final long _duration;
	private final int _max_repeats;
	private int _users;
	private int _minutes;
	private double _completed;
}
