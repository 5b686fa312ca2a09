/*
 * A test case failure whose localized message reports the time waited, formatted by
 * DateUtil.toDurationString with the argument 2.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;

public class WaitTimeoutFailure extends TestcaseFailure {
	public WaitTimeoutFailure(long time_waited) {
		super(TextFactory.getText("WaitTimeoutFailure.message", DateUtil.toDurationString(time_waited, 2)));
	}

	private static final long serialVersionUID = -1117010580781155165L;
}
