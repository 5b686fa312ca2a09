/*
 * Placeholder browser action: its prepare and perform phases do nothing and it reports no data
 * sources, so a step that holds it runs without touching the browser. Its display text is the
 * DO_NOTHING template with no arguments.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class DoNothingAction implements BrowserAction
{
	@Override
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
	{
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
	{
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {}


	/**
	 * Holds no data sources, so there are no references to replace.
	 */
	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {}

	@Override
	public String toString()
	{
		return TranslatableTemplate.format(StepDescriptor.DO_NOTHING.getTranslatableTemplate());
	}
}
