/*
 * A test case failure whose presence makes BrowserStepError skip asking for the browser and
 * capturing the page.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class BrowserCommunicationFailure extends TestcaseFailure {
	public BrowserCommunicationFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 8132325153976286511L;
}
