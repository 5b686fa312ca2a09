package com.dalvinia.plugin.wpicore.browser;

import com.aldelix.browser.Browser;

/**
 * Told when a browser launched by the program opens its window and when that window closes.
 */
public interface BrowserWindowListener {

	public void browserWindowOpened(Browser browser);

	public void browserWindowClosed(Browser browser);
}
