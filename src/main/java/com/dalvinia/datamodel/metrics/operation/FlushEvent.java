package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.util.threads.Finishable;

import java.util.concurrent.TimeUnit;

/**
 * Special event class for tracking an objects progress through the save queue. During shutdown, we must wait for all
 * pending events to be completed.  This class provides features that allow the shutdown code to determine when all
 * pending activity for this session has been completed.
 * 
 */
public class FlushEvent extends LockedMetricEvent implements Finishable {
	/**
	 * Constructor.
	 */
	FlushEvent() {
		// The null lock makes the event lock on itself. runLocked therefore holds this monitor, so
		// its notifyAll wakes callers blocked in await.
		super(SaveSchedulingPriority.FLUSH, null);
	}

	@Override
	protected void runLocked() {
		super.runLocked();
		_flushed = true;
		notifyAll();
	}

	/**
	 * Waits for this flusher to flush (i.e. be scheduled). This method has safe exit should the thread be interrepted.
	 * Note that while waiting, the flusher must be notified using a call to <t>notify()</t>.
	 */
	synchronized void await() throws InterruptedException {
		while (!_flushed)
			wait();
	}
	
	@Override
	public boolean finish(long time, TimeUnit unit)
	throws InterruptedException
	{
		// Scheduling has to come before waiting, since only running the event sets _flushed.
		MetricStorageService.schedule(this);
		return await(time, unit);
	}
	
	/**
	 * Waits for this flusher to flush (i.e. be scheduled). This method has safe exit should the thread be interrepted.
	 * Note that while waiting, the flusher must be notified using a call to <t>notify()</t>.
	 */
	boolean await(long time, TimeUnit unit)
	throws InterruptedException
	{
		// The deadline is absolute, and each wait uses only the remaining time, so spurious
		// wakeups cannot extend it. A zero or negative timeout checks once. Returns false on
		// timeout.
		long quiting_time = System.currentTimeMillis() + unit.toMillis(time);
		synchronized (this) {
	        while (!_flushed) {
	        	long delay = quiting_time - System.currentTimeMillis();
	        	if (delay <= 0)
	        		break;
				wait(delay);
	        }
			return _flushed;
		}
	}	

	private boolean _flushed = false;
}
