package com.dalvinia.plugin.wpicore.product;

import com.dalvinia.privilege.ApplicationMode;

/**
 * Actual implementation of the "Switch to Lite" feature.
 *
 */
public class SwitchToLite extends ApplicationModeSwitcher
{
	/**
	 * Binds the inherited switching behaviour to Lite mode, with no arguments.
	 */
	public SwitchToLite()
	{
		super( ApplicationMode.Mode.LITE );
	}	
}
