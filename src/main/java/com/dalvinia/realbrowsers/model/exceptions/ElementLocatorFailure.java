/*
 * Builds the failure message from localized text: the first constructor uses a fixed key with the
 * locator description, and the second takes its key from the caller.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;

public class ElementLocatorFailure extends TestcaseFailure {
	public ElementLocatorFailure(String locator_description, Throwable cause) {
		super(TextFactory.getText("ElementLocatorFailure.message", locator_description), cause);
	}

	public ElementLocatorFailure(String text_key, String argument, Throwable cause) {
		super(TextFactory.getText(text_key, argument), cause);
	}

	private static final long serialVersionUID = 7008843807390223412L;
}
