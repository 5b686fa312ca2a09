package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;

/**
 * The browser's driver does not support a command a step needs.
 */
public class UnsupportedCommandFailure extends TestcaseFailure
{
	public UnsupportedCommandFailure()
	{
		super(TextFactory.getText("UnsupportedCommandFailure.message"));
	}

	private static final long serialVersionUID = -2738219127351126431L;
}
