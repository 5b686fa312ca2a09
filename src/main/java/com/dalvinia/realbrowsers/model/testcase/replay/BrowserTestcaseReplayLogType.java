package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * The logs a browser testcase replay keeps, at most one of each type.
 */
public enum BrowserTestcaseReplayLogType
{
	/** Events of the replay itself. */
	Testcase,
	/** Log written by the browser. */
	Browser,
	/** Log written by the WebDriver (e.g. chromedriver). */
	WebDriver,
	/** Diagnostic log of the virtual user. */
	VUDiagnostic
}
