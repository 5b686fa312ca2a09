/*
 * A test case failure subtype that only passes its message and cause on to TestcaseFailure.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class BrowserSetupFailure extends TestcaseFailure {
	public BrowserSetupFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = -3386232860514111154L;
}
