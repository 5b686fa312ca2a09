/*
 * Extends the IO channel runner with one optional timed callback that fires from inside the
 * runner's wait step. Only a single wakeup target is held, so scheduling replaces any earlier one.
 * Both scheduling and cancelling call wakeup() so a wait already in progress can pick up the new
 * deadline.
 */
package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelRunner;

import java.io.IOException;

public class SchedulableIORunner extends IOChannelRunner
{
	public SchedulableIORunner()
	{};

	public SchedulableIORunner(ThreadGroup thread_group)
	{
		super(thread_group);
	};

	@Override
	public boolean haveWorkToDo()
	{
		// A pending wakeup counts as work, so the runner keeps waiting even with no IO of its own.
		return _wakeup_target != null || super.haveWorkToDo();
	}

	@Override
	protected void waitForIOImpl() throws IOException
	{
		if (_wakeup_target != null)
		{
			long curr_time = System.currentTimeMillis();
			if (curr_time >= _wakeup_time)
			{
				executeWakeup();
				super.waitForIOImpl();
				return;
			}
			else
			{
				// curr_time is below _wakeup_time here, so the timeout is always positive. For
				// example, a deadline of 1000 at time 990 selects for at most 10 ms, which avoids
				// select(0) blocking with no limit.
				_selector.select(_wakeup_time - curr_time);
				curr_time = System.currentTimeMillis();
				if (curr_time >= _wakeup_time)
				{
					executeWakeup();
				}
			}
		}
		else
			super.waitForIOImpl();
	};

	/**
	 * Both fields are cleared before the callback runs, so the target may call scheduleWakeup
	 * again from within wakeup() without its new entry being wiped.
	 */
	private void executeWakeup()
	{
		ScheduledWakeupTarget wakeup_target = _wakeup_target;
		if (wakeup_target == null)
			return;

		_wakeup_target = null;
		_wakeup_time = 0;

		wakeup_target.wakeup();
	}

	public void scheduleWakeup(long wakeup_time, ScheduledWakeupTarget wakeup_target)
	{
		_wakeup_time = wakeup_time;
		_wakeup_target = wakeup_target;

		wakeup();
	}

	public void cancelWakeup()
	{
		_wakeup_time = 0;
		_wakeup_target = null;

		wakeup();
	}

	public boolean hasWakeupTargetScheduled()
	{
		return _wakeup_target != null;
	}
	private long _wakeup_time = 0;
	private ScheduledWakeupTarget _wakeup_target = null;
}
