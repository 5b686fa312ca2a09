package com.dalvinia.privilege;

/**
 * Told when the best mode the licences allow changes.
 */
public interface ApplicationModeListener
{
	void modeChanged(ApplicationMode.Mode mode);
}
