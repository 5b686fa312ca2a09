package com.dalvinia.util;

/**
 * A stopwatch: it adds up the time between each start and stop.
 */
public class ElapsedTimer
{
	/** Starts timing; no effect while running. */
	public synchronized void start()
	{
		if (!_running)
		{
			_started_at = System.currentTimeMillis();
			_running = true;
		}
	}

	/** Stops timing, keeping the time so far; no effect while stopped. */
	public synchronized void stop()
	{
		if (_running)
		{
			_elapsed += System.currentTimeMillis() - _started_at;
			_running = false;
		}
	}

	/** Clears the time; a running timer goes on from now. */
	public synchronized void reset()
	{
		_elapsed = 0;
		_started_at = System.currentTimeMillis();
	}

	public synchronized boolean isRunning()
	{
		return _running;
	}

	/** The time timed so far, in milliseconds. */
	public synchronized long getElapsedTime()
	{
		return _running ? _elapsed + System.currentTimeMillis() - _started_at : _elapsed;
	}

	private boolean _running;
	private long _started_at;
	private long _elapsed;
}
