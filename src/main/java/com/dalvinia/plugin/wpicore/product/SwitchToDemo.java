package com.dalvinia.plugin.wpicore.product;

import com.dalvinia.privilege.ApplicationMode;

/**
 * Actual implementation of the "Switch to Demo" feature.
 *
 */
public class SwitchToDemo extends ApplicationModeSwitcher
{
	/**
	 * Binds the inherited switching behaviour to Demo mode, with no arguments.
	 */
	public SwitchToDemo()
	{
		super( ApplicationMode.Mode.DEMO );
	}	
}
