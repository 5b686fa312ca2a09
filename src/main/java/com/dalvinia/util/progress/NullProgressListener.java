package com.dalvinia.util.progress;

/**
 * A progress listener for when nobody follows the progress: it ignores the steps and never
 * cancels.
 */
public class NullProgressListener implements ConcurrentStepProgressListener
{
	@Override
	public void stepCompleted()
	{
		// nobody to tell
	}

	@Override
	public void checkForCancellation()
	{
		// never cancelled
	}

	@Override
	public void stepFailed(Exception ex)
	{
		// nobody to tell
	}
}
