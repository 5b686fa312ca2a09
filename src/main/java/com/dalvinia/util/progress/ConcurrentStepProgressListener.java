package com.dalvinia.util.progress;

/**
 * Follows steps run in parallel, each of which either completes or fails.
 */
public interface ConcurrentStepProgressListener extends ProgressListener
{
	/** One step ended with the given failure. */
	void stepFailed(Exception ex);
}
