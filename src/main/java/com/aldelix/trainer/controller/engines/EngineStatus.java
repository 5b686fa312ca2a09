/*
 * States an engine reports; validateForCommand accepts a command only when the status is IDLE.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.TextFactory;

public enum EngineStatus
{
	IDLE,
	RUNNING,
	INITIALIZING,
	STOPPING,
	RUNTIME_ERROR,
	OFFLINE,
	PROVISIONING,
	DEPROVISIONING;

	@Override
	public String toString()
		{
		// The lookup key is the prefix plus the constant name, e.g. EngineStatus.IDLE, passed to
		// TextFactory.
		return TextFactory.getText(new StringBuilder("EngineStatus.")
								.append(name())
								.toString());
		}

}
