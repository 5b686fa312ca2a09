package com.dalvinia.realbrowsers.model.browsers.firefox;

/**
 * Whether a Firefox launch began or ended.
 */
public enum FirefoxLaunchEventType
{
	START,
	FINISH
}
