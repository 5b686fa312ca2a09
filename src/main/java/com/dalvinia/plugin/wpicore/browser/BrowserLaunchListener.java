package com.dalvinia.plugin.wpicore.browser;

/**
 * Told whether an embedded browser widget being configured reached its start page.
 */
public interface BrowserLaunchListener {

	public void browserLaunchComplete();

	public void browserLaunchFailed();
}
