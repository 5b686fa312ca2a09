package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.io.Serializable;
import java.util.Collection;

/**
 * An action a step performs in the browser.
 */
public interface BrowserAction extends Serializable
{
	/**
	 * Gets ready to perform the action, e.g. locates its element.
	 */
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException;

	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException;

	public void getDatasources(Collection<DataSource<RealBrowser>> sources);

	public void replaceDatasources(DataSourceReplacementContext<RealBrowser> references);
}
