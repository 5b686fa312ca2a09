package com.dalvinia.util.threads;

import java.util.concurrent.TimeUnit;

/**
 * Work that can be brought to an end, waiting a bounded time for it to stop.
 */
public interface Finishable
{
	/**
	 * Ends the work, waiting up to the given time.
	 * @return true if it ended within the time
	 */
	boolean finish(long time, TimeUnit unit) throws InterruptedException;
}
