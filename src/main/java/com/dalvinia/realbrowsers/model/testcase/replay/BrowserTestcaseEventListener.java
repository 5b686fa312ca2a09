package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * Hears the events recorded during a browser testcase replay.
 */
public interface BrowserTestcaseEventListener
{
	public void eventReceived(BrowserTestcaseEvent event);
}
