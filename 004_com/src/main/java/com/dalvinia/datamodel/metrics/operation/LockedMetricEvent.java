/*
 * Base event whose runLocked work runs while holding one monitor, by default the shared
 * modification lock.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;

public abstract class LockedMetricEvent extends MetricEvent
{
	protected LockedMetricEvent(SaveSchedulingPriority priority,Object lock)
	{
		super(priority);
		// A null lock makes the event synchronize on itself, which only keeps two runs of this
		// same event apart.
		_lock = lock == null ? this : lock;
	}
	
	protected LockedMetricEvent(SaveSchedulingPriority priority)
	{
		this(priority,MetricStorageService.getModificationLock());
	}

	protected void runLocked()
	{
		if (MetricStorageService._debug_process_events)
			Debug.log.out("MetricStorageService - runing event "+this);
	}
	
	public void run()
	{
		synchronized(_lock)
		{
			runLocked();
		}
	}
	
	private final Object _lock;
}
