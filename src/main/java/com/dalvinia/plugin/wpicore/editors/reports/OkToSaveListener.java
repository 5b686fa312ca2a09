package com.dalvinia.plugin.wpicore.editors.reports;

/**
 * Told whether the settings being edited may be saved, with the message explaining why not.
 */
public interface OkToSaveListener
{
	public void saveStateChanged(boolean is_ok_to_save, String message);
}
