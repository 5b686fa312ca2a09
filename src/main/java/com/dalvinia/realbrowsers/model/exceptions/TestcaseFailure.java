/*
 * Base checked exception for failed test case steps. It wraps WebDriverException causes in
 * SafelySerializableException, and it can replace the message with a fixed hint when the cause's
 * text shows a known browser interaction error.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import org.openqa.selenium.WebDriverException;

public class TestcaseFailure extends Exception {
	public TestcaseFailure(String message) {
		super(message);
	}

	public TestcaseFailure(String message, Throwable cause) {
		super(message, convertException(cause));
		// The check reads the original cause, not the wrapped one, and sets an override that
		// getMessage and getLocalizedMessage return in place of the superclass message.
		if ((cause != null) && (cause.getMessage() != null) && cause.getMessage().contains("Cannot call method 'click' of null")) {
			_message_override = "Cannot interact with the browser. Are the Chrome Developer Tools open?";
		}
	}

	private static Throwable convertException(Throwable t) {
		if (t instanceof WebDriverException) {
			return new SafelySerializableException(t);
		}
		return t;
	}

	@Override
	public String getMessage() {
		if (_message_override == null) {
			return super.getMessage();
		}
		return _message_override;
	}

	@Override
	public String getLocalizedMessage() {
		if (_message_override == null) {
			return super.getLocalizedMessage();
		}
		return _message_override;
	}

	private String _message_override = null;

	private static final long serialVersionUID = -8409202447120972963L;
}
