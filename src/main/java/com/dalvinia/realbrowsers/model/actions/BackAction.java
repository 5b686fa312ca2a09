/*
 * Browser navigation step that moves the driver one entry back in its history. It needs no
 * preparation and reads no data sources, so those hooks are empty, and its display text is the
 * BACK step template with no arguments.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

public class BackAction implements NavigationAction
{
	@Override
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException
	{
		// Do nothing
	}

	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure
	{
		// Uses the Selenium navigation API on the driver of the context's browser instance; no
		// step state is read, since prepareAction stores nothing.
		execution_context.getBrowserInstance().getDriver().navigate().back();
	}
	
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {}



	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {}

	@Override
	public String toString()
	{
		return TranslatableTemplate.format(StepDescriptor.BACK.getTranslatableTemplate());
	}
	
	private static final long serialVersionUID = -6585406633836038287L;
}
