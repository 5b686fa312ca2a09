/*
 * A test case failure for a browser alert: a null alert text selects the plain message key, and
 * any other text fills the message_with_text key.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;

public class UnexpectedAlertFailure extends TestcaseFailure {
	public UnexpectedAlertFailure(String alert_text) {
		super(alert_text == null ? TextFactory.getText("UnexpectedAlertFailure.message") : TextFactory.getText("UnexpectedAlertFailure.message_with_text", alert_text));
	}

	private static final long serialVersionUID = 3963981969940774889L;
}
