package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;

/**
 * A metric operation that runs on the save queue and is protected by a lock. Subclasses that override runLocked should
 * call <t>super.runLocked()</t> to get proper debug output of sequencer events.
 */
public abstract class LockedMetricEvent extends MetricEvent {
	/**
	 * Constructor.
	 */
	protected LockedMetricEvent(SaveSchedulingPriority priority, Object lock) {
		super(priority);
		// Without a lock the event synchronizes on itself, so it excludes only code locking that
		// same event.
		if (lock == null)
			lock = this;
		_lock = lock;
	}

	/**
	 * Constructor with default lock.
	 */
	protected LockedMetricEvent(SaveSchedulingPriority priority) {
		// The default is the shared modification lock, the same one the live service holds for
		// subscription changes.
		this(priority, MetricStorageService.getModificationLock());
	}

	/**
	 * Performs all processing. Derrivatives should override this method rather than run()
	 */
	protected void runLocked() {
		if (MetricStorageService._debug_process_events)
			Debug.log.out("MetricStorageService - runing event " + this);
	}

	/**
	 * Calls runLocked() in a synchronized lock.
	 */
	@Override
	public void run() {
		synchronized (_lock) {
			runLocked();
		}
	}

	private final Object _lock;
}
