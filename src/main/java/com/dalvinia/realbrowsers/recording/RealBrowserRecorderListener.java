package com.dalvinia.realbrowsers.recording;

/**
 * Hears when real-browser recording starts and stops.
 */
public interface RealBrowserRecorderListener
{
	public void started();

	public void stopped();
}
