package com.dalvinia.util;

/**
 * Told when an operation that was too long to wait for has finished in the background.
 */
public interface LengthyOperationListener
{
	/**
	 * @param operator what ran the operation
	 * @param result its result
	 */
	void operationCompleted(Object operator, Object result);
}
