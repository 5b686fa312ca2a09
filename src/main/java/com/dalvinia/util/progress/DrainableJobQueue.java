package com.dalvinia.util.progress;

/**
 * A job queue whose finished jobs can be reported without waiting.
 */
public interface DrainableJobQueue extends ConcurrentJobQueue
{
	/**
	 * Reports the jobs that have ended so far.
	 * @return true once every queued job's end has been reported
	 */
	boolean drainCompletedEvents(ConcurrentStepProgressListener listener);
}
