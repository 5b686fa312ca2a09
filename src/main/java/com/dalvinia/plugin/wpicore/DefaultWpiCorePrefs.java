package com.dalvinia.plugin.wpicore;

import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Class used to initialize default preference values.
 */
public class DefaultWpiCorePrefs extends AbstractPreferenceInitializer {

	public DefaultWpiCorePrefs() {
		super();
	}

	/*
	 * @see AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	public void initializeDefaultPreferences() {
		// Only defaults are set here; values the user has stored still take precedence over them.
		Preferences prefs = WpiCore.getDefault().getPluginPreferences();
		
 		// Set default rendering content and report viewers.
		prefs.setDefault("renderingContentViewer", 
						 "com.dalvinia.coreole.renderingContentViewer");
		prefs.setDefault("reportViewer", 
						 "com.dalvinia.coreole.reportViewer");
	}

}
