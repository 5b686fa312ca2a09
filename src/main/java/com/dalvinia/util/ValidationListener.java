package com.dalvinia.util;

/**
 * Told whether what a user entered is valid, e.g. to enable or disable an OK button.
 */
public interface ValidationListener
{
	/**
	 * @param source what failed, may be null
	 * @param error the message to show, may be null
	 */
	void validationFailed(Object source, String error);

	void validationSucceeded();
}
