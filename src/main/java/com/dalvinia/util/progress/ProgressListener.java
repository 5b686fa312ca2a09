package com.dalvinia.util.progress;

/**
 * Told as the steps of a long operation finish, and asked whether the operation is cancelled.
 */
public interface ProgressListener
{
	/** One more step is done. */
	void stepCompleted();

	/** @throws CancelledOperationException when the operation is to stop */
	void checkForCancellation() throws CancelledOperationException;
}
