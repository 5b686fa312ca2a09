package com.dalvinia.plugin.wpicore.wizards.authentication2;

/**
 * An authentication wizard page with settings of its own to save when the wizard finishes.
 */
public interface FinishablePage
{
	public void finish();
}
