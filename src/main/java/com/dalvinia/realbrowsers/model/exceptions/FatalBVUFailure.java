/*
 * A test case failure subtype that forwards a message and cause to TestcaseFailure unchanged.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class FatalBVUFailure extends TestcaseFailure {
	public FatalBVUFailure(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 5680979898800101365L;
}
