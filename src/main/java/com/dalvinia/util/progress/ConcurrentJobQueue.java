package com.dalvinia.util.progress;

/**
 * Jobs run in parallel, which a caller can wait on.
 */
public interface ConcurrentJobQueue
{
	/** Jobs queued whose end has not been reported yet. */
	int getPendingTaskCount();

	/**
	 * Reports each job's end to the listener and returns once all have ended, asking the
	 * listener regularly whether to stop.
	 */
	void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException, CancelledOperationException;
}
