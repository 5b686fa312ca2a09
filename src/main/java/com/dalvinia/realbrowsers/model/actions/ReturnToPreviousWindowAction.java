/*
 * Switches the browser back to the window it used before, through the browser instance, and turns
 * each way this can go wrong into a TestcaseFailure. A false result from returnToPreviousWindow
 * and a NoSuchWindowException both end in the same not-found failure. The exception is logged
 * first. It uses no datasources, so it has nothing to report or replace.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;

import java.util.Collection;

import org.openqa.selenium.NoSuchWindowException;

/** Returns the browser to the previously used window; fails if there is none.
 */
public class ReturnToPreviousWindowAction extends BaseBrowserAction {
	
	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#performAction(com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext)
	 */
	@Override
	public void performAction(SteppedTestcaseExecutionContext execution_context) throws TestcaseFailure {
		try {
			// Only a true result counts as success and returns before the failure below.
			if (execution_context.getBrowserInstance().returnToPreviousWindow()) {
				return;
			}
		} catch (NoSuchWindowException e) {
			// The exception is logged rather than rethrown, so the caller sees the same localized
			// failure as for a false result.
			Debug.log.out("ReturnToPreviousWindowAction.performAction()", e);
		}
		throw new TestcaseFailure(TextFactory.getText("ReturnToPreviousWindowAction.not_found"));
	}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#getDatasources(java.util.Collection)
	 */
	@Override
	public void getDatasources(Collection<DataSource<RealBrowser>> sources) {}

	/* (non-Javadoc)
	 * @see com.dalvinia.realbrowsers.model.actions.BrowserAction#replaceDatasources(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
	 */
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
		// The CLOSE_WINDOW template is formatted here with no arguments.
		return TranslatableTemplate.format(StepDescriptor.CLOSE_WINDOW.getTranslatableTemplate());
	}

	private static final long serialVersionUID = -8446364052998484936L;
}
