/*
 * Moves the browser one entry forward in its history through the WebDriver navigation API. It
 * needs no preparation and uses no datasources, so it has nothing to report or replace. Its
 * description is a fixed template with no arguments.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

/**
 * Implements NavigationAction directly instead of extending BaseBrowserAction, so the empty
 * prepareAction below is declared here.
 */
public class ForwardAction implements NavigationAction {

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#prepareAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	//! Implements BrowserAction.prepareAction().
	public void prepareAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure, InterruptedException {}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	//! Implements BrowserAction.performAction().
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		// No check is made for a forward entry; what happens when there is none is left to the
		// driver.
		execution_context.getBrowserInstance().getDriver().navigate().forward();
	}
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#getDatasources(java.util.Collection)
	 */
	//! Implements Action.getDatasources().
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
	//! Implements Action.replaceDatasources().
	@Override
	public void replaceDatasources(DataSourceReplacementContext references) {}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#toString()
	 */
	/**
	 * Provides a short description of the action's task.
	 * @return Short action description.
	 */
	@Override
	public String toString() {
		// No arguments are passed because the step carries no data to show.
		return TranslatableTemplate.format(StepDescriptor.FORWARD.getTranslatableTemplate());
	}

	private static final long serialVersionUID = 8966141168378521250L;

}
