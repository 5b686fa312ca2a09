package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * Kinds of event in the log of a browser testcase replay. The names are part of the text keys
 * ("BrowserTestcaseEvent." + name).
 */
public enum BrowserTestcaseEventType
{
	StartReplay,
	StartTestcase,
	FinishTestcase,
	StartBrowser,
	BrowserReady,
	BrowserStartupFailed,
	CloseBrowser,
	StepEvent,
	ElementStale,
	VirtualUserFailed,
	UserDefined
}
