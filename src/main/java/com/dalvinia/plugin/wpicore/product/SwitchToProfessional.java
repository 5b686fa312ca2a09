package com.dalvinia.plugin.wpicore.product;

import com.dalvinia.privilege.ApplicationMode;

/**
 * Actual implementation of the "Switch to Professional" feature.
 *
 */
public class SwitchToProfessional extends ApplicationModeSwitcher
{
	/**
	 * Binds the inherited switching behaviour to Professional mode, with no arguments.
	 */
	public SwitchToProfessional()
	{
		super( ApplicationMode.Mode.PROFESSIONAL );
	}	
}
