package com.dalvinia.realbrowsers.model.testcase.replay;

/**
 * Kinds of step event. The names are part of the text keys ("BrowserTestcaseStepEvent." + name).
 */
public enum BrowserTestcaseStepEventType
{
	Start,
	Finish,
	ContinueOnLocatorFailure,
	DatasourceResolved,
	Screenshot,
	ScreenshotFailed
}
