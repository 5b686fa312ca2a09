package com.dalvinia.realbrowsers.model.browsers.monitor;

/**
 * Hears when a browser instance closes.
 */
public interface BrowserInstanceCloseListener
{
	/**
	 * @param externally whether the browser was closed from outside (e.g. by the user) rather
	 *        than by the program closing it
	 */
	public void browserClosed(boolean externally);
}
