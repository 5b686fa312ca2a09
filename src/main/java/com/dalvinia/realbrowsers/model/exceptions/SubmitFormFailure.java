/*
 * A test case failure subtype whose message-only and message-plus-cause constructors both forward
 * to TestcaseFailure.
 */
package com.dalvinia.realbrowsers.model.exceptions;

@SuppressWarnings("serial")
public class SubmitFormFailure extends TestcaseFailure {
	public SubmitFormFailure(String message) {
		super(message);
	}

	public SubmitFormFailure(String message, Throwable cause) {
		super(message, cause);
	}
}
